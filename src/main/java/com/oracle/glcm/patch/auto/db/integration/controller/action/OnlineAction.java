/*
 * An abstract base action for online database patching that builds execution steps for SQL-level
 * work: starting redo apply, stopping and restarting Streams capture and apply processes, SQL
 * patch (datapatch-style) commands, an RMAN catalog manual step and Database Vault lock/unlock.
 * Each builder fills an ActionTypeParams map, turns it into an ActionType through
 * CommandDetailsGenerator, asks the PatchPlanner's command factory for a MANUAL-strategy Command
 * in a patching phase, and expands it into steps with getsteps. SQL steps whose command names both
 * ORACLE_HOME and ORACLE_SID are checked by isDataPatchRequired, which probes database state and
 * the norestart option; when SQL patching must be skipped, the step's commands are cleared and a
 * warning text is stored. That warning lives in warningMessage, is passed to remote hosts under
 * the SQL_WARNING container parameter, and is copied on clone.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.CommandFailureException;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypeParams;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypes;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.SQLCommandModel;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.SystemInstance;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Subclasses get the step builders below and inherit the relaxed failure handling of runCommand
 * for SQL commands.
 */
public abstract class OnlineAction extends DBCommonPatchAction {

  /**
   * Container parameter key that carries warningMessage from the planning side to the remote
   * execution environment.
   */
  private static final String SQL_WARNING = "SQL_WARNING_MSG";

  /**
   * Holds the last text built by generateSqlPatchWarning; stays null until a probed SQL step finds
   * the database down or norestart set, and only a non-null value is forwarded remotely.
   */
  private String warningMessage = null;

  public OnlineAction(Goal goal) {

    super(goal);

  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {

    // Targets that are not database homes always require the action; for a database home the
    // inherited isCommandNeedsToBeExecuted decides, and its checked exception is rewrapped as
    // PatchActionException.
    boolean isActionRequired = true;
    if (DBPatchingHelper.isDatabaseHomeTarget(patchTarget)) {
      try {
        isActionRequired = isCommandNeedsToBeExecuted(patchTarget);
      } catch (OPatchAutoException e) {
        throw new PatchActionException(e);
      }
    }

    return isActionRequired;
  }

  @Override
  public boolean isActionRequiredLocalOnly() {

    return true;
  }

  /**
   * Failures of commands whose text contains "datapatch" or ".sql" are downgraded: a localized
   * warning naming the command is reported and a SUCCESS result is returned. For example, a
   * failing datapatch run lets patching continue, while a failing non-SQL command is rethrown
   * unchanged.
   */
  @Override
  protected ExecutionResult runCommand(PatchTarget patchTarget, ExecutionStep executionStep) throws CommandFailureException {
    ExecutionResult result = null;
    try {
      result = super.runCommand(patchTarget, executionStep);
    } catch (CommandFailureException e) {

      String command = e.getCommand();
      if (command.indexOf("datapatch") != -1 || command.indexOf(".sql") != -1) {
        // Keeping text appropriate whether it is applying patch or rolling back
        // patch
        String session = getPatchSession().isRollback() ? getLocalizedString("rolledback.session.value") : getLocalizedString("applied.session.value");
        Reporting.report(getLocalizedString("SQLAction.sql.patch.warning", command, session));
        // A fresh result with an empty list is needed to attach the inner CommandExecutionResult,
        // which must be created through that result instance; the exception message fills both
        // output fields.
        result = new ExecutionResult(new ArrayList<ExecutionResult.CommandExecutionResult>());
        result.addCommandResult(result.new CommandExecutionResult(ExecutionResult.ExecutionStatus.SUCCESS, e.getMessage(), e.getMessage(), e.getCommand()));
      } else
        throw e;
    }

    return result;
  }

  /**
   * Builds a COMMAND_ACTION of type StartRedoApply for the given target kind; the command tag is
   * added only when non-null. It is the only builder here using getPatchingPhase (apply or
   * rollback with LIMITED service) rather than the post-patching phase.
   */
  protected List<ExecutionStep> getStartRedoApplyCommandExecutionSteps(ConfigGraph configGraph,
    PatchTarget patchTarget, String commandTag, String actsOn) throws OPatchAutoException {

    HashMap<ActionTypeParams, Object> argList = new HashMap<ActionTypeParams, Object>();

    //Create ActionType
    argList.put(ActionTypeParams.TYPE, DBCommandActionType.StartRedoApply.toString());
    argList.put(ActionTypeParams.ACTS_ON, actsOn);
    if (commandTag != null) {
      argList.put(ActionTypeParams.COMMAND_TAG, commandTag);
    }
    argList.put(ActionTypeParams.README_TITLE_KEY, "Start-Recover-Managed-Title");
    argList.put(ActionTypeParams.README_MSG_KEY, "Start-Recover-Managed-Message");
    ActionType actionType =
        CommandDetailsGenerator.generateActionType(ActionTypes.COMMAND_ACTION, argList);

    PatchingPhase phase = getPatchingPhase();
    //create command
    Command startRedoApplyCommand =
        PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);

    List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, startRedoApplyCommand);

    return steps;
  }

  /**
   * Produces four SQL entries run as SYSDBA under the Streams type: a PL/SQL block stopping
   * capture processes, a slash, a block stopping apply processes, and another slash.
   */
  protected List<ExecutionStep> getStreamStopSQLCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget,
    String acts_on) throws OPatchAutoException {

    //Provide command
    List<SQLCommandModel> sqlCommandList = new ArrayList<SQLCommandModel>();

    // Loops over dba_capture, skipping capture names beginning with "OGG$", and counts what it
    // stops so it can print a message when nothing matched.
    String stopStreamCapture =
        "DECLARE \n" + "l_count NUMBER := 0; \n" + "BEGIN "
            + "\nFOR c IN (SELECT capture_name" + " FROM dba_capture WHERE capture_name not like 'OGG$%') LOOP \n"
            + "dbms_capture_adm.stop_capture(c.capture_name); \n" + "l_count := l_count + 1; \n" + "END LOOP; \n"
            + "IF l_count = 0 THEN \n" + "DBMS_OUTPUT.PUT_LINE('No capture process is running from the database home'); \n"
            + "END IF; \n" + "commit; \n" + "END;";
    sqlCommandList.add((new SQLCommandModel(stopStreamCapture, "no error", null)));

    // A lone slash submits the preceding PL/SQL block, so each block is followed by one.
    String sqlExecuteCommand = "/";
    sqlCommandList.add((new SQLCommandModel(sqlExecuteCommand, "no error", null)));

    // Stops every process listed in dba_apply, with no name filter, unlike the capture block
    // above.
    String stopStreamApply =
        "DECLARE \n" + "l_count NUMBER := 0; \n" + "BEGIN \n" + "FOR a IN (SELECT apply_name "
            + "FROM dba_apply) LOOP \n" + "dbms_apply_adm.stop_apply(a.apply_name); \n" + "l_count := l_count + 1; \n"
            + "END LOOP; \n" + "IF l_count = 0 THEN \n"
            + "DBMS_OUTPUT.PUT_LINE('No apply process is running from the database home'); \n" + "END IF; \n"
            + "commit; \n" + "END;";
    sqlCommandList.add((new SQLCommandModel(stopStreamApply, "no error", null)));

    sqlCommandList.add((new SQLCommandModel(sqlExecuteCommand, "no error", null)));

    List<ExecutionStep> steps =
        getSQLCommandExecutionStep(configGraph, patchTarget, DBCommandActionType.Streams.toString(), acts_on,
            DBCommandParameters.SYSDBA.getValue(), sqlCommandList, "Streams-Stop-Title", "Streams-Stop-Message");

    return steps;
  }

  /**
   * Mirror of the stop builder: the same capture filter and the same order, capture then apply,
   * but calling start_capture and start_apply with Streams-Start readme keys.
   */
  protected List<ExecutionStep> getStreamStartSQLCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget,
    String acts_on) throws OPatchAutoException {

    //Provide command
    List<SQLCommandModel> sqlCommandList = new ArrayList<SQLCommandModel>();

    String startStreamCapture =
        "DECLARE \n" + "l_count NUMBER := 0; \n" + "BEGIN "
            + "\nFOR c IN (SELECT capture_name" + " FROM dba_capture WHERE capture_name not like 'OGG$%') LOOP \n"
            + "dbms_capture_adm.start_capture(c.capture_name); \n" + "l_count := l_count + 1; \n" + "END LOOP; \n"
            + "IF l_count = 0 THEN \n" + "DBMS_OUTPUT.PUT_LINE('No capture process is running from the database home'); \n"
            + "END IF; \n" + "commit; \n" + "END;";
    sqlCommandList.add((new SQLCommandModel(startStreamCapture, "no error", null)));

    String sqlExecuteCommand = "/";
    sqlCommandList.add((new SQLCommandModel(sqlExecuteCommand, "no error", null)));

    String startStreamApply =
        "DECLARE \n" + "l_count NUMBER := 0; \n" + "BEGIN \n" + "FOR a IN (SELECT apply_name "
            + "FROM dba_apply) LOOP \n" + "dbms_apply_adm.start_apply(a.apply_name); \n" + "l_count := l_count + 1; \n"
            + "END LOOP; \n" + "IF l_count = 0 THEN \n"
            + "DBMS_OUTPUT.PUT_LINE('No apply process is running from the database home'); \n" + "END IF; \n"
            + "commit; \n" + "END;";
    sqlCommandList.add((new SQLCommandModel(startStreamApply, "no error", null)));

    sqlCommandList.add((new SQLCommandModel(sqlExecuteCommand, "no error", null)));

    List<ExecutionStep> steps =
        getSQLCommandExecutionStep(configGraph, patchTarget, DBCommandActionType.Streams.toString(), acts_on,
            DBCommandParameters.SYSDBA.getValue(), sqlCommandList, "Streams-Start-Title", "Streams-Start-Message");

    return steps;
  }

  /**
   * Picks the readme title from the command type: SqlPatchRollback gets the rollback title, and
   * any other type, including null, gets the apply title.
   */
  protected List<ExecutionStep> getSQLpatchCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget,
                                                                 String commandType, String acts_on)
      throws OPatchAutoException {
    String readMeTitle = "SQL-Step-Title";
    if (DBCommandActionType.SqlPatchRollback.toString().equals(commandType)) {
      readMeTitle = "SQL-Rollback-Step-Title";
    }
    return getSQLpatchCommandExecutionSteps(configGraph, patchTarget, commandType, acts_on,
        readMeTitle);
  }

    /**
     * Builds a COMMAND_ACTION for commandType in the post-patching phase and then probes each step
     * whose automation type starts with "SqlPatch"; steps of other types are left untouched.
     */
    protected List<ExecutionStep> getSQLpatchCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget,
            String commandType, String acts_on, String readmeTitle) throws OPatchAutoException {
    HashMap<ActionTypeParams, Object> argList = new HashMap<ActionTypeParams, Object>();

    //Create ActionType 
    argList.put(ActionTypeParams.TYPE, commandType);
    argList.put(ActionTypeParams.ACTS_ON, acts_on);

    argList.put(ActionTypeParams.README_TITLE_KEY, readmeTitle);

    ActionType actionType =
        CommandDetailsGenerator.generateActionType(ActionTypes.COMMAND_ACTION, argList);

    PatchingPhase phase = getPostPatchingPhase();

    //create command 
    Command sqlPatchApplyCommand =
        PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);

    // create steps
    List<ExecutionStep> steps =
        getsteps(configGraph, patchTarget, actionType, sqlPatchApplyCommand);

    for (ExecutionStep step : steps) {
      if (step.getAutomationAction().getType().startsWith("SqlPatch")) {
        for (ExecutionStep.Command command : step.getCommand()) {
          String version = DBPatchingHelper.getDBVersion(step.getActsOnTarget());
          // The first command carrying both ORACLE_HOME= and ORACLE_SID= for which SQL patching is
          // not required empties that step's whole command list, which isSQLCOmmandAvailable later
          // detects.
          if (isCommandContainsDBInformation(command.getValue()) && !isDataPatchRequired(patchTarget,
              step.getRunsOnOracleHome().getPath(), step.getHost().getName(),
              step.getUser().getValue(), command.getValue(), acts_on, version)) {
            step.getCommand().clear();
            // Leaving the loop right after clear keeps the for-each iterator from advancing over
            // the list it just modified.
            break;
          }
        }
      }
    }
    return steps;
  }

  /**
   * Both markers must be present; a command naming only ORACLE_HOME is never probed, and its step
   * keeps its commands.
   */
  private boolean isCommandContainsDBInformation(String command) {
    return command.contains("ORACLE_HOME=") && command.contains("ORACLE_SID=");
  }

  /**
   * A single placeholder entry with the MANUAL parameter and a fatal-apply error key, typed apply
   * and run as SYSDBA, with a readme title but no message key.
   */
  protected List<ExecutionStep> getSQLApplyCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget,
    String acts_on) throws OPatchAutoException {

    //Provide command
    List<SQLCommandModel> sqlCommandList = new ArrayList<SQLCommandModel>();

    SQLCommandModel model =
        new SQLCommandModel("no command", DBCommandParameters.MANUAL.getValue(), "SQL-Step-Fatal-Apply-Error");
    sqlCommandList.add(model);

    List<ExecutionStep> steps =
        getSQLCommandExecutionStep(configGraph, patchTarget, CommandActionType.apply.toString(), acts_on,
            DBCommandParameters.SYSDBA.getValue(), sqlCommandList, "SQL-Step-Title", null);

    return steps;
  }

  /**
   * Same shape as the apply variant, but typed rollback with the rollback title and the
   * fatal-rollback error key.
   */
  protected List<ExecutionStep> getSQLRollbackCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget,
    String acts_on) throws OPatchAutoException {

    //Provide command
    List<SQLCommandModel> sqlCommandList = new ArrayList<SQLCommandModel>();

    SQLCommandModel model =
        new SQLCommandModel("no command", DBCommandParameters.MANUAL.getValue(), "SQL-Step-Fatal-Rollback-Error");
    sqlCommandList.add(model);

    List<ExecutionStep> steps =
        getSQLCommandExecutionStep(configGraph, patchTarget, CommandActionType.rollback.toString(), acts_on,
            DBCommandParameters.SYSDBA.getValue(), sqlCommandList, "SQL-Rollback-Step-Title", null);

    return steps;
  }

  /**
   * A MANUAL_ACTION with an empty prompt and no TYPE entry, placed in the post-patching phase.
   */
  protected List<ExecutionStep> getRMANCatalogExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget,
    String acts_on) throws OPatchAutoException {

    HashMap<ActionTypeParams, Object> argList = new HashMap<ActionTypeParams, Object>();

    //Create ActionType
    argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, acts_on);

    argList.put(CommandDetailsGenerator.ActionTypeParams.MANUAL_ACTION_MSG_PROMPT, "");

    ActionType actionType =
        CommandDetailsGenerator.generateActionType(ActionTypes.MANUAL_ACTION, argList);

    PatchingPhase phase = getPostPatchingPhase();

    //create command
    Command rmanCatalogCommand =
        PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);

    // create steps
    List<ExecutionStep> steps =
        getsteps(configGraph, patchTarget, actionType, rmanCatalogCommand);

    return steps;
  }

  /**
   * Lock revokes DV_PATCH_ADMIN from SYS and unlock grants it; either statement is followed by
   * QUIT and run as the DV owner.
   */
  protected List<ExecutionStep> getDVLockUnlockSQLCommandExecutionSteps(ConfigGraph configGraph,
    PatchTarget patchTarget, String acts_on, boolean isLock) throws OPatchAutoException {

    //Provide command
    List<SQLCommandModel> sqlCommandList = new ArrayList<SQLCommandModel>();
    String titleKey = null;
    String msgKey = null;
    if (isLock) {
      String dvlockCommand = "REVOKE DV_PATCH_ADMIN FROM SYS";
      sqlCommandList.add((new SQLCommandModel(dvlockCommand, "no error", null)));
      titleKey = "DV-Lock-Title";
      msgKey = "DV-Lock-Message";
    } else {
      String dvUnlockCommand = "GRANT DV_PATCH_ADMIN TO SYS";
      sqlCommandList.add((new SQLCommandModel(dvUnlockCommand, "no error", null)));
      titleKey = "DV-Unlock-Title";
      msgKey = "DV-Unlock-Message";
    }

    String quitExecuteCommand = "QUIT";
    sqlCommandList.add((new SQLCommandModel(quitExecuteCommand, "no error", null)));

    // A null command type makes the shared builder omit the TYPE entry entirely.
    List<ExecutionStep> steps =
        getSQLCommandExecutionStep(configGraph, patchTarget, null, acts_on, DBCommandParameters.DV_OWNER.getValue(),
            sqlCommandList, titleKey, msgKey);

    return steps;
  }

  /**
   * Shared builder for APPLY_SQL_ACTION steps; the type, title and message entries are added only
   * when not null or empty. Unlike the SQL patch builder, the probe loop below checks every step,
   * whatever its automation type.
   */
  private List<ExecutionStep> getSQLCommandExecutionStep(ConfigGraph configGraph, PatchTarget patchTarget,
    String commandType, String acts_on, String systemUser, List<SQLCommandModel> sqlCommandList, String readmeTitleKey,
    String readmeMsgKey) throws OPatchAutoException {

    List<ExecutionStep> steps = new ArrayList<ExecutionStep>();
    HashMap<ActionTypeParams, Object> argList = new HashMap<ActionTypeParams, Object>();

    //Create ActionType

    if (!StringUtil.isNullOrEmpty(commandType, true)) {
      argList.put(ActionTypeParams.TYPE, commandType);
    }
    argList.put(ActionTypeParams.ACTS_ON, acts_on);
    argList.put(ActionTypeParams.SQL_ACTION_CONNECT_AS, systemUser);
    argList.put(ActionTypeParams.SQL_ACTION_COMMANDS, sqlCommandList);

    if (!StringUtil.isNullOrEmpty(readmeTitleKey, true)) {
      argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, readmeTitleKey);
    }

    if (!StringUtil.isNullOrEmpty(readmeMsgKey, true)) {
      argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, readmeMsgKey);
    }

    ActionType actionType =
        CommandDetailsGenerator.generateActionType(ActionTypes.APPLY_SQL_ACTION, argList);

    PatchingPhase phase = getPostPatchingPhase();
    //create command
    Command sqlCommand =
        PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);

    steps = getsteps(configGraph, patchTarget, actionType, sqlCommand);
    for (ExecutionStep step : steps) {
      for (ExecutionStep.Command command : step.getCommand()) {
        String version = DBPatchingHelper.getDBVersion(step.getActsOnTarget());
        // Same rule as in getSQLpatchCommandExecutionSteps: the first qualifying command that
        // fails the data patch check clears the whole step.
        if (isCommandContainsDBInformation(command.getValue()) && !isDataPatchRequired(patchTarget,
            step.getRunsOnOracleHome().getPath(), step.getHost()
                .getName(), step.getUser().getValue(), command.getValue(), acts_on, version)) {
          step.getCommand().clear();
          break;
        }
      }
    }
    return steps;
  }

  /**
   * Post-patching work runs with services UP, in POST_ROLLBACK or POST_APPLY depending on the
   * session's rollback flag.
   */
  protected PatchingPhase getPostPatchingPhase() {

    PatchingPhase phase = null;
    if (getPatchSession().isRollback()) {

      phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.POST_ROLLBACK, ServiceStatus.UP);
    } else {
      phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.POST_APPLY, ServiceStatus.UP);
    }
    return phase;
  }

  /**
   * In-patch work runs with LIMITED service, in the ROLLBACK or APPLY phase depending on the
   * session's rollback flag.
   */
  protected PatchingPhase getPatchingPhase() {

    PatchingPhase phase = null;
    if (getPatchSession().isRollback()) {
      phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.ROLLBACK, ServiceStatus.LIMITED);
    } else {
      phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.LIMITED);
    }
    return phase;
  }

  @Override
  public boolean isRollbackSupported() {

    return true;
  }

  /**
   * Returns false for a null or empty list. Otherwise only the first step whose type starts with
   * "SqlPatch" is checked, and the result is false when its commands are null or empty. A list
   * with no SqlPatch step at all yields true; for example, [Streams step, SqlPatch step with
   * cleared commands] yields false.
   */
  protected boolean isSQLCOmmandAvailable(List<ExecutionStep> steps) {

    boolean isAvailable = true;
    if (steps != null && !steps.isEmpty()) {
      for (ExecutionStep step : steps) {
        if (step.getAutomationAction().getType().startsWith("SqlPatch")) {

          List<ExecutionStep.Command> commandList = step.getCommand();

          if (commandList == null || commandList.isEmpty()) {
            isAvailable = false;
          }
          break;
        }
      }
    } else {
      isAvailable = false;
    }

    return isAvailable;
  }

  /**
   * {@inheritDoc}
   **/
  @Override
  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer container)
      throws RemoteConnectionException, PatchActionException {

    super.prepareRemoteActionExecutionHost(handler, container);

    // Only a warning actually produced during planning is sent to the remote host.
    if (warningMessage != null) {
      container.addPatchActionParameter(SQL_WARNING, warningMessage);
    }

  }

  /**
   * {@inheritDoc}
   **/
  @Override
  public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,
                                                    PatchActionExecutorContainer container) throws PatchActionException {

    super.setupRemoteActionExecutionEnvironment(patchSession, container);
    // Restores the warning on the remote side so getWarningMessage there returns what planning
    // produced.
    warningMessage = (String) container.getPatchActionParameterValue(SQL_WARNING);
  }

  /**
   * {@inheritDoc}
   **/
  @Override
  public PatchAction clone() throws CloneNotSupportedException {

    PatchAction patchAction = super.clone();
    ((OnlineAction) patchAction).warningMessage = this.warningMessage;
    return patchAction;
  }

  public String getWarningMessage() {

    return warningMessage;
  }

  /**
   * Decides whether a SQL patch command should run. The instance name comes from the command text,
   * and the database name from the single-instance or RAC lookup, depending on whether actOn
   * equals the SIDatabase simple name. Database state is probed only outside static
   * configurations; otherwise it is assumed up. The result is true only when the database is up
   * and norestart is off.
   */
  private boolean isDataPatchRequired(PatchTarget target, String homePath, String host, String user, String command,
    String actOn, String version) {

    boolean isRequired = true;
    String instName = DBPatchingUtil.getInstNameUsingCommand(command);
    boolean isDBUp = true;
    String dbname = "";

    if (actOn.equals(SIDatabase.class.getSimpleName())) {
      dbname = DBPatchingUtil.getSIDBNameFromInstancename(instName, target);
      // Database status is probed only for non-static configurations
      if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions()))
        isDBUp = DBPatchingUtil.isDBUpOnSIHA(homePath, dbname, user, target, version);
    } else {
      // For RAC the else below pairs with the RACOne check, so in a static configuration neither
      // probe runs and isDBUp stays true.
      dbname = DBPatchingUtil.getRACDBNameFromInstancename(instName, target);
      // Database status is probed only for non-static configurations
      if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions()))
        if (DBPatchingUtil.isRACOneDB(dbname)) {
          isDBUp = DBPatchingUtil.isRACOneDBUp(homePath, dbname, target.getHost().
                                               getHost(),user, target,version);
        }
      else {
        isDBUp = DBPatchingUtil.isDBInstanceUp(homePath, dbname, target.getHost().getHost(), user, target,
                                               version);
      }
    }

    boolean isNoRestart = DBPatchingHelper.isNoRestartEnable(getPatchSession().getOptions());

    try {
          
      // Only a value of "true", in any letter case, enables the single-instance override; if the
      // option lookup throws, the failure is logged and the probed state is kept.
      Boolean isSidbOnly = Boolean.parseBoolean(getPatchSession().getOptions().getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue());
      if(isSidbOnly){
        SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
                // Uses the first SIDatabase target. A standby returns false at once, before any
                // warning is generated, so no warning text is set for it.
                SIDatabase siDatabase = (SIDatabase)systemInstance.getTargetsOfType(SIDatabase.class).get(0);
                if(siDatabase.getStandby())
                  return false;
                // The shard property overrides the probe: "Y" in any case means up, and any other
                // value means down.
                String sidbDbUp = siDatabase.getShardProperty().getIsDatabaseUp();
          if("Y".equalsIgnoreCase(sidbDbUp))
            isDBUp =  true;
          else
            isDBUp =  false;
          }
    } catch (OPatchAutoException ex) {
      _logger.warning(" The  sidbonly parameter is not found "+ex.getMessage());
    }
    // Example: database up with norestart set gives true && !true = false, and a type 0 warning is
    // generated below.
    isRequired = isDBUp && !isNoRestart;
    _logger.info("Is SQL patching required = " + isRequired);

    if (!isDBUp) {
      // When the database is down and norestart is also set, both warnings are built and the
      // norestart one, written second, replaces the first in warningMessage.
      generateSqlPatchWarning(1, command, homePath, host, user, instName, dbname);
    }
    if (isNoRestart) {
      generateSqlPatchWarning(0, command, homePath, host, user, instName, dbname);
    }

    return isRequired;

  }

  /**
   * Builds the warning text and overwrites warningMessage. Type 0 adds the norestart sentence; any
   * other type adds nothing extra. RACOne databases get instructions to run datapatch manually on
   * the node hosting the instance; other databases get a message naming the instance, home, host
   * and owner.
   */
  private void generateSqlPatchWarning(int warnType, String command, String oh, String host, String owner,
    String instName, String dbname) {

    StringBuilder buff = new StringBuilder("[WARNING] ");

    if (warnType == 0) // norestart
    {
      buff.
          append("The database instances will not be brought up under the 'norestart' option. ");
    }
    // The probed command is logged at INFO level whatever the warning type.
    _logger.log(Level.INFO, "Executing command:\n" + command);
    if (DBPatchingUtil.isRACOneDB(dbname)) {
      buff.append("This is a RACOne Database.");
      buff.
        append(" After completing patching on all the nodes, apply the datapatch step manually on the node where database instance is running.");
      buff.
        append(" Please refer to the log file for more details.\n");
      buff.
        append(" To find out the node where database instance is running, execute the following command,\n");
      // For example, dbname "orcl" yields "$ORACLE_HOME/bin/srvctl status database -d orcl".
      buff.append("$ORACLE_HOME/bin/srvctl status database -d ");
      buff.append(dbname);
    } else {
      buff.append("The database instance '").append(instName);
      buff.append("' from '").append(oh).append("', in host'").append(host);
      // Analyze mode takes precedence over rollback when choosing the verb; otherwise the message
      // says rolled back or applied.
      buff.
        append("' is not running. SQL changes, if any,  will not be "+(getPatchSession().isAnalyze()?"analyzed.":(getPatchSession().isRollback()?"rolled back.":"applied.")));
      buff.
        append("\nTo "+(getPatchSession().isAnalyze()?"analyze":((getPatchSession().isRollback()?"roll back.":"apply.") + " the SQL changes, bring up the database instance and run the command manually from any one node "))); 
        
      buff.append("(run as ").append(owner).append(").\n");
      buff.
        append("Refer to the readme to get the correct steps for applying the sql changes.\n");
    }
    warningMessage = buff.toString();
  }

}
