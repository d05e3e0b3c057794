/*
 * Runs the prerequisite checks of a database patching session and gathers their failures into a
 * summary. generateSteps builds an OPatch lsinventory step. Two protected helpers build SPFile and
 * datapatch analyze steps and are not called in this class. runCommand wraps the parent's
 * execution: in analyze mode it records failed non-SqlPatch commands in analysisSummary, and it
 * turns datapatch failures into a warning plus a synthetic success. executeSteps then copies
 * analysisSummary into the result details, and postExecute stores those details in the patching
 * summary.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.CommandFailureException;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public abstract class PrereqAction extends DBCommonPatchAction
{
  /**
   * Stays null until the first analyze-mode failure of a non-SqlPatch command. It is only appended
   * to here, so failures collected by one execution carry into later calls on the same instance.
   */
  private List<String> analysisSummary = null;
  
  public PrereqAction(Goal goal)
  {
    super(goal);
  }
  
  public boolean isActionRequired(PatchTarget target)
    throws PatchActionException
  {
    boolean required = true;
    // Only database home targets are probed for whether the command must run; every other target
    // type always needs the action.
    if (DBPatchingHelper.isDatabaseHomeTarget(target)) {
      try
      {
        required = isCommandNeedsToBeExecuted(target);
      }
      catch (OPatchAutoException ex)
      {
        // Wraps the checked OPatchAutoException, because this method may only throw
        // PatchActionException.
        throw new PatchActionException(ex);
      }
    }
    return required;
  }
  
  public boolean isActionRequiredLocalOnly()
  {
    return true;
  }
  
  protected ExecutionResult runCommand(PatchTarget target, ExecutionStep step)
    throws CommandFailureException
  {
    ExecutionResult executionResult = null;
    try
    {
      // Failures are collected only when the parent call returns normally; a thrown
      // CommandFailureException skips createSummaryDetails.
      executionResult = super.runCommand(target, step);
      createSummaryDetails(step, executionResult);
    }
    catch (CommandFailureException failure)
    {
      String failedCommand = failure.getCommand();
      // Any failure whose command text lacks "datapatch" is rethrown unchanged; only datapatch
      // failures are downgraded to a warning here.
      if (failedCommand.indexOf("datapatch") == -1)
      {
        throw failure;
      }
      String sessionText = getLocalizedString("analyzed.session.value");
      Reporting.report(getLocalizedString("SQLAction.sql.patch.warning", new Object[] { failedCommand, sessionText }));
      // Builds a result with one SUCCESS entry that carries the failure message as both output and
      // error text, so the step does not count as failed.
      executionResult = new ExecutionResult(new ArrayList<>());
      executionResult.addCommandResult(executionResult.new CommandExecutionResult(ExecutionResult.ExecutionStatus.SUCCESS, failure.getMessage(), failure.getMessage(), failure.getCommand()));
    }
    return executionResult;
  }
  
  protected StringBuilder generateErrorSummary(PatchTarget target, ExecutionStep step, String command, String commandOutput, String errorMessage)
  {
    StringBuilder summaryBuilder = super.generateErrorSummary(target, step, command, commandOutput, errorMessage);
    // Appends either the extracted log file path or the raw error text produced by
    // processCommandFailure.
    summaryBuilder.append("\n" + processCommandFailure(command, step.getAutomationAction().getType(), commandOutput, errorMessage));
    return summaryBuilder;
  }
  
  protected PatchActionResult executeSteps(List<ExecutionStep> steps, PatchTarget target)
    throws OPatchAutoException
  {
    // RAC shared and RAC non-shared targets are both reported as the generic RAC type; any other
    // type is used as is. The result is uppercased for the message.
    String targetType = !target.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue()) && !target.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue()) ? target.getType() : DBProductTypes.PRODUCT_TYPE_RAC.getValue();
    targetType = targetType.toUpperCase();
    Reporting.report(getLocalizedString("PrereqAction.execution.message", new Object[] { getSessionString(), targetType }));
    PatchActionResult actionResult = super.executeSteps(steps, target);
    // Existing result details are replaced only when at least one failure was collected.
    if ((analysisSummary != null) && (!analysisSummary.isEmpty())) {
      actionResult.setDetails(analysisSummary);
    }
    return actionResult;
  }
  
  private String getSessionString()
  {
    // Picks the rollback or apply wording for the start message, depending on the session mode.
    String sessionText = getPatchSession().isRollback() ? getLocalizedString("rollingback.value") : getLocalizedString("applying.value");
    return sessionText;
  }
  
  public void postExecute(PatchTarget target, PatchActionResult actionResult)
    throws OPatchAutoException
  {
    super.postExecute(target, actionResult);
    // A failed action stores no analyze summary; only the parent's post-processing runs.
    if (actionResult.isFailure()) {
      return;
    }
    DBPatchingSummaryCreator summaryCreator = 
      ((DBProductSupport)getPatchSession().getProductSupportManager().getProductSupport("db")).getDBPatchingSummaryCreator(getPatchSession().getCommand());
    StringBuilder summaryBuilder = new StringBuilder();
    // Details are concatenated with no separator and stored under patching_analyze. Nothing is
    // stored when patch tracking is absent or the details list is empty.
    if ((actionResult.getDetailsList() != null) && (!actionResult.getDetailsList().isEmpty()) && (getPatchSession().getPatchTracking() != null))
    {
      Iterator<String> detailIterator = actionResult.getDetailsList().iterator();
      while (detailIterator.hasNext())
      {
        String detail = detailIterator.next();
        summaryBuilder.append(detail);
      }
      summaryCreator.storePatchingSummary(1, SummaryID.patching_analyze, target, summaryBuilder.toString());
    }
  }
  
  public List<ExecutionStep> generateSteps(PatchTarget target)
    throws OPatchAutoException
  {
    // Only the inventory check is generated by default.
    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    List<ExecutionStep> generatedSteps = new ArrayList<>();
    List<ExecutionStep> inventorySteps = getlsInventoryCommandExecutionSteps(configGraph, target);
    generatedSteps.addAll(inventorySteps);
    return generatedSteps;
  }
  
  /**
   * Builds a manual command action for the PRE_REQ phase with services UP, acting on the given
   * target kind. It then expands that action into steps through getsteps.
   */
  protected List<ExecutionStep> getSPFilePreReqCommandExecutionSteps(ConfigGraph configGraph, PatchTarget target, String actsOn)
    throws OPatchAutoException
  {
    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> actionParams = new HashMap<>();
    actionParams.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.SPFilePreReqForUpgradeMode.toString());
    actionParams.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, actsOn);
    actionParams.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "SQL-SPFile-PreReq-For-UpgradeMode-Title");
    ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, actionParams);
    PatchingPhase patchingPhase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.PRE_REQ, ServiceStatus.UP);
    Command spFileCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, patchingPhase);
    List<ExecutionStep> steps = getsteps(configGraph, target, actionType, spFileCommand);
    return steps;
  }
  
  private List<ExecutionStep> getlsInventoryCommandExecutionSteps(ConfigGraph configGraph, PatchTarget target)
    throws OPatchAutoException
  {
    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> actionParams = new HashMap<>();
    actionParams.put(CommandDetailsGenerator.ActionTypeParams.TYPE, CommandActionType.lsinventory.toString());
    HashMap<String, String> opatchParams = new HashMap<>();
    // The DETAILS value is the only OPatch parameter passed to lsinventory.
    opatchParams.put("no name", DBCommandParameters.DETAILS.getValue());
    actionParams.put(CommandDetailsGenerator.ActionTypeParams.OPATCHACTION_PARAMETER, opatchParams);
    actionParams.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "OPatch-Check-Inventory-Title");
    actionParams.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "OPatch-Check-Inventory-Sanity-Message");
    ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.OPATCH_ACTION, actionParams);
    PatchingPhase patchingPhase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.PRE_REQ, ServiceStatus.UP);
    Command inventoryCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, patchingPhase);
    List<ExecutionStep> steps = getsteps(configGraph, target, actionType, inventoryCommand);
    return steps;
  }
  
  protected List<ExecutionStep> getSQLpatchApplyCommandExecutionSteps(ConfigGraph configGraph, PatchTarget target, String commandType, String actsOn)
    throws OPatchAutoException
  {
    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> actionParams = new HashMap<>();
    actionParams.put(CommandDetailsGenerator.ActionTypeParams.TYPE, commandType);
    actionParams.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, actsOn);
    Map<String, List<String>> commandDetails = new HashMap<>();
    List<String> commandArgs = new ArrayList<>();
    // The OracleHome path token is stored as written and not resolved in this method; datapatch
    // gets an empty argument list.
    String datapatchPath = "%OracleHome.path%/OPatch/datapatch";
    commandDetails.put(datapatchPath, commandArgs);
    actionParams.put(CommandDetailsGenerator.ActionTypeParams.COMMAND_DETAILS, commandDetails);
    actionParams.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "SQL-Step-Analyze-Title");
    ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, actionParams);
    PatchingPhase patchingPhase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.PRE_REQ, ServiceStatus.UP);
    Command sqlPatchCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, patchingPhase);
    List<ExecutionStep> steps = getsteps(configGraph, target, actionType, sqlPatchCommand);
    // Drop datapatch commands for databases that are not running
    for (ExecutionStep step : steps) {
      // Only steps whose action type starts with "SqlPatch" are filtered; all other steps are
      // returned untouched.
      if (step.getAutomationAction().getType().startsWith("SqlPatch")) {
        for (ExecutionStep.Command stepCommand : step.getCommand())
        {
          // The version depends only on the step's target, yet it is looked up again for each
          // command.
          String dbVersion = DBPatchingHelper.getDBVersion(step.getActsOnTarget());
          // A command is checked against the live database only if it sets both ORACLE_HOME and
          // ORACLE_SID and runs datapatch. Commands without this information are kept.
          if ((isCommandContainsDBInformation(stepCommand.getValue())) && 
            (stepCommand.getValue().indexOf("datapatch") != -1) && 
            (!isSQLCommandRequired(target, step.getRunsOnOracleHome().getPath(), step.getUser().getValue(), stepCommand.getValue(), actsOn, dbVersion)))
          {
            // Clearing removes every command of the step, not just the matching one. The break
            // stops the for-each loop over the cleared list, which would otherwise throw
            // ConcurrentModificationException on its next iteration.
            step.getCommand().clear();
            break;
          }
        }
      }
    }
    return steps;
  }
  
  public boolean isRollbackSupported()
  {
    return true;
  }
  
  public boolean isAnalyzeSupported()
  {
    return true;
  }
  
  public boolean isLocalParallelExecutionSupported()
  {
    return true;
  }
  
  /**
   * Derives the instance name from the command text and maps it to a database name. "SIDatabase"
   * uses the single-instance lookup; any other actsOn value uses the RAC lookup. Under static
   * configuration, or when no database name is found, no liveness probe runs and dbUp stays true.
   */
  private boolean isSQLCommandRequired(PatchTarget target, String homePath, String user, String command, String actsOn, String dbVersion)
  {
    boolean required = true;
    String instanceName = DBPatchingUtil.getInstNameUsingCommand(command);
    boolean dbUp = true;
    String dbName = "";
    if (actsOn.equals("SIDatabase"))
    {
      dbName = DBPatchingUtil.getSIDBNameFromInstancename(instanceName, target);
      if ((!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) && (!StringUtil.isNullOrEmpty(dbName, true))) {
        dbUp = DBPatchingUtil.isDBUpOnSIHA(homePath, dbName, user, target, dbVersion);
      }
    }
    else
    {
      dbName = DBPatchingUtil.getRACDBNameFromInstancename(instanceName, target);
      if ((!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) && (!StringUtil.isNullOrEmpty(dbName, true))) {
        // RAC One Node databases are checked with their own probe; other RAC databases are checked
        // per instance on this host.
        if (DBPatchingUtil.isRACOneDB(dbName)) {
          dbUp = DBPatchingUtil.isRACOneDBUp(homePath, dbName, target.getHost().getHost(), user, target, dbVersion);
        } else {
          dbUp = DBPatchingUtil.isDBInstanceUp(homePath, dbName, target.getHost().getHost(), user, target, dbVersion);
        }
      }
    }
    // An instance name that maps to no database counts as not running. If the command yields no
    // instance name at all and nothing else fails, the command stays required.
    if ((StringUtil.isNullOrEmpty(dbName, true)) && (instanceName != null))
    {
      _logger.log(Level.INFO, "Database instance \"" + instanceName + "\" is not running.");
      required = false;
    }
    // For example, for a single-instance database found but reported down by isDBUpOnSIHA, the
    // command is dropped and the database name is logged.
    if (!dbUp)
    {
      _logger.log(Level.INFO, "Database \"" + dbName + "\" is not running. ");
      required = false;
    }
    return required;
  }
  
  private boolean isCommandContainsDBInformation(String command)
  {
    // Both markers must be present; a command that sets only one of them is treated as carrying no
    // database information.
    return (command.contains("ORACLE_HOME=")) && (command.contains("ORACLE_SID="));
  }
  
  private String processCommandFailure(String command, String type, String outputMsg, String errorMsg)
  {
    StringBuffer errorBuffer = new StringBuffer();
    errorBuffer.append("\n");
    if ((outputMsg != null) && (outputMsg.indexOf("Log file location") != -1))
    {
      // Skips 20 characters: the 17-character label plus three more. For "Log file location :
      // /u01/x.log", start lands on "/" and end just past ".log", which gives "/u01/x.log".
      int start = outputMsg.indexOf("Log file location") + 20;
      int end = outputMsg.indexOf(".log", start) + 4;
      // When ".log" is not found, indexOf returns -1, so end is 3, which is never greater than
      // start. The text from the label onward is then used instead.
      String logPath = end > start ? outputMsg.substring(start, end) : outputMsg.substring(outputMsg.indexOf("Log file location"));
      errorBuffer.append(getLocalizedString("PatchAction.log.summary", new Object[] { logPath }));
    }
    else if (StringUtil.isNullOrEmpty(errorMsg))
    {
      // The command output is used only when no log path was found and the error message is null
      // or empty.
      errorBuffer.append(outputMsg);
    }
    else
    {
      errorBuffer.append(errorMsg);
    }
    return errorBuffer.toString();
  }
  
  /**
   * Records a summary entry for each FAILURE result, but only in analyze mode and only for steps
   * whose type does not start with "SqlPatch". A null result is ignored.
   */
  private void createSummaryDetails(ExecutionStep step, ExecutionResult executionResult)
  {
    if (executionResult != null)
    {
      Iterator<ExecutionResult.CommandExecutionResult> resultIterator = executionResult.getResultList().iterator();
      while (resultIterator.hasNext())
      {
        ExecutionResult.CommandExecutionResult commandResult = resultIterator.next();
        ExecutionResult.ExecutionStatus status = commandResult.getStatus();
        if ((getPatchSession().isAnalyze()) && (status == ExecutionResult.ExecutionStatus.FAILURE) && 
          (!step.getAutomationAction().getType().startsWith("SqlPatch")))
        {
          // The list is created lazily, so executeSteps can tell from null or empty that no
          // failures were collected.
          if (analysisSummary == null) {
            analysisSummary = new ArrayList<>();
          }
          StringBuilder errorDetails = new StringBuilder();
          errorDetails.append(getLocalizedString("PrereqAction.command.message", new Object[] { commandResult.getCommand() }));
          errorDetails.append(getLocalizedString("PrereqAction.command.failure.summary"));
          // Each entry combines the failed command, a failure heading, and either the extracted
          // log path or the error text.
          errorDetails.append(processCommandFailure(commandResult.getCommand(), step.getAutomationAction().getType(), commandResult.getMessage(), commandResult.getErrorMessage()));
          analysisSummary.add(errorDetails.toString());
        }
      }
    }
  }
}
