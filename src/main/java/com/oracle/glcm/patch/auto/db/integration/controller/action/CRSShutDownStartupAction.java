/*
 * Builds and runs the root-privileged steps that stop or start the clusterware stack (rootcrs.pl,
 * roothas.pl, rootadd_rdbms.sh) during patching, then reports where the script left its log.
 * generateSteps here returns no steps; it only records the config graph and works out the log
 * directory. Subclasses use the protected builders to create steps. executeSteps rewrites the
 * script path placeholder, announces the stop or start, runs the steps through the parent class
 * and then reports the newest matching log file. The log directory is passed to remote executors
 * through the action container and copied on clone, so it must be computed by generateSteps or
 * received remotely before executeSteps looks for logs.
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
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Abstract base for the clusterware stop and start actions; the current goal decides whether
 * messages speak of stopping or starting.
 */
public abstract class CRSShutDownStartupAction extends DBCommonPatchAction {
  private static final String ROOTADD_RDBMS_COMMAND =
          "%OracleHome.path%/rdbms/install/rootadd_rdbms.sh";
  private static final String ROOT_CRS_COMMAND =
          "%OracleHome.path%/crs/install/rootcrs.pl";
  private static final String ROOT_HAS_COMMAND =
          "%OracleHome.path%/crs/install/roothas.pl";
  /**
   * Container parameter key under which logBaseDir travels to a remote action executor.
   */
  private static final String ROOT_CRS_LOG_LOC = "root_crs_log_location";

  /**
   * Filled in by generateSteps from the patch planner; null until then.
   */
  protected ConfigGraph configGraph = null;
  /**
   * Directory scanned for the script's log; set by generateSteps locally or by
   * setupRemoteActionExecutionEnvironment remotely; while null, no log location is reported.
   */
  private String logBaseDir = null;

  public CRSShutDownStartupAction(Goal goal) {
    super(goal);
  }

  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    boolean softwareOnlyInstallation = ClusterInformationLoader.getInstance().getCRSType()
            .equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY);
    String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
    return !(primarypatchVersion.startsWith("12.1.0.1") && softwareOnlyInstallation);
  }

  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  /**
   * Returns a new empty list; its real work is the side effect of storing the graph and log
   * directory that executeSteps and the remote hand-off depend on.
   */
  @Override
  public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    configGraph = PatchPlanner.getInstance().getConfigGraph();
    logBaseDir = getLogBaseDir(patchTarget);
    return new ArrayList<>();
  }

  @Override
  protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps,
                                           PatchTarget patchTarget) throws OPatchAutoException {
    // Replace the root crs script placeholder with the temporary location
    String rootCrsPath = System.getProperty("OPatchauto.ROOTCRS_PL_FILE_TEMP_LOC");
    // Commands are changed in place so the parent executor runs the rewritten text; replaceAll
    // treats the placeholder as a regular expression and the property value as a replacement
    // string.
    for (ExecutionStep executionStep : executionSteps) {
      List<ExecutionStep.Command> commands = executionStep.getCommand();
      for (ExecutionStep.Command cmd : commands) {
        if(cmd.getValue().indexOf(DBCommandParameters.ROOT_CRS_PL_PATH.getValue()) != -1){
          cmd.setValue(cmd.getValue().replaceAll(DBCommandParameters.ROOT_CRS_PL_PATH.getValue(), rootCrsPath));
          _logger.info("Updated root crs location is " + rootCrsPath);
        }
      }
    }

    // Defaults to the stop message key; any goal other than shutdown switches both the banner and
    // the log message to the start variants.
    String logMsgConstant = "CRSShutdownStartupAction.stop.logfile.message";
    if (getCurrentGoal().equals(ShutdownPhase.Goal.shutdown)) {
      Reporting.report(getLocalizedString("CRSShutdownStartupAction.stop.message", patchTarget.getType().toUpperCase()));
    } else {
      logMsgConstant = "CRSShutdownStartupAction.start.logfile.message";
      Reporting.report(getLocalizedString("CRSShutdownStartupAction.start.message", patchTarget.getType().toUpperCase()));
    }
    
    // Log lookup happens only after the steps run, so the newest file the script wrote during this
    // run is the one found.
    PatchActionResult result = super.executeSteps(executionSteps, patchTarget);
    
    // Null when no log directory is known or no file matches, in which case nothing is reported.
    String crsLogFileLocation = getLogFile(patchTarget);
    if(!StringUtil.isNullOrEmpty(crsLogFileLocation)) {
      String crsLogMsg = getLocalizedString(logMsgConstant, crsLogFileLocation);
      Reporting.report(crsLogMsg);
      _logger.finest(crsLogMsg);
    }
    return result;
  }

  /**
   * Builds steps for rootcrs.pl, or roothas.pl when targetHome is exactly "siha", run as the
   * global root user with manual strategy; params become the script arguments in the order given
   * and readMeMsg supplies an optional title and message.
   */
  protected List<ExecutionStep> getrootCRSCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget,
				   String targetHome, ServiceStatus status, List<String> readMeMsg, String type, String... params) throws
    OPatchAutoException {
    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<>();
    argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, type);
    argList.put(CommandDetailsGenerator.ActionTypeParams.RUN_AS, DBCommandParameters.GLOBAL_ROOT_USER.getValue());
    argList.put(CommandDetailsGenerator.ActionTypeParams.SERVICE_STATUS, status);
    String rootCRSCommandSource = null;
    if (targetHome.equals("siha")) {
      argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.siha");
      rootCRSCommandSource = ROOT_HAS_COMMAND;
    } else {
      argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.crs");
      rootCRSCommandSource = ROOT_CRS_COMMAND;
    }
    argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, targetHome);
    // Single entry mapping the script path template to its argument list.
    Map<String, List<String>> commandDetails = new HashMap<>();
    List<String> paramList = new ArrayList<>();
    paramList.addAll(Arrays.asList(params));
    commandDetails.put(rootCRSCommandSource, paramList);
    argList.put(CommandDetailsGenerator.ActionTypeParams.COMMAND_DETAILS, commandDetails);
    setReadMe(argList, readMeMsg);
    ActionType actionType =
            CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
    PatchingPhase phase = getpatchingPhase();
    Command rootcrsCommand =
            PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);
    List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, rootcrsCommand);
    // Adds the no-restart flag to every generated command whose text contains either script name,
    // but only when the session options enable it; matching by name keeps it working after the
    // path template is resolved.
    for (ExecutionStep step : steps) {
      for (ExecutionStep.Command command : step.getCommand()) {
        if (command.getValue().indexOf("rootcrs.pl") != -1 || command.getValue().indexOf("roothas.pl") != -1) {
          String crsCommand = command.getValue();
          if (DBPatchingHelper.isNoRestartEnable(getPatchSession().getOptions())) {
            crsCommand += " " + DBCommandParameters.NORESTART.getValue();
            command.setValue(crsCommand);
          }
        }
      }
    }
    return steps;
  }


  /**
   * First element becomes the readme title and the second the message; further elements are
   * ignored, and a null or empty list adds nothing.
   */
  private void setReadMe(Map<CommandDetailsGenerator.ActionTypeParams, Object> argList, List<String> readMeMsg) {
    if (readMeMsg != null && !readMeMsg.isEmpty()) {
      argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, readMeMsg.get(0));
      if (readMeMsg.size() > 1) {
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, readMeMsg.get(1));
      }
    }
  }

  /**
   * Same shape as the rootcrs builder but always a shell command for rootadd_rdbms.sh with no
   * arguments and fixed readme keys; targetHome only changes the stripe name, not the script.
   */
  protected List<ExecutionStep> getRootAddRDBMSCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget,
                                                                     String targetHome) throws OPatchAutoException {
    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<>();
    argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, CommandActionType.shell.toString());
    argList.put(CommandDetailsGenerator.ActionTypeParams.RUN_AS, DBCommandParameters.GLOBAL_ROOT_USER.getValue());
    if (targetHome.equals("siha")) {
      argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.siha");
    } else {
      argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.crs");
    }
    argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, targetHome);
    String rootAddRDBMSCommandStr = ROOTADD_RDBMS_COMMAND;
    Map<String, List<String>> commandDetails = new HashMap<>();
    List<String> paramList = new ArrayList<>();
    commandDetails.put(rootAddRDBMSCommandStr, paramList);
    argList.put(CommandDetailsGenerator.ActionTypeParams.COMMAND_DETAILS, commandDetails);
    argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Rootadd-Script-Title");
    argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Rootadd-Script-Message");
    ActionType actionType =
            CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
    PatchingPhase phase = getpatchingPhase();
    Command rootAddRDBMSCommand =
            PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);
    List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, rootAddRDBMSCommand);
    return steps;
  }

  /**
   * Phase type follows the session, ROLLBACK when rolling back and APPLY otherwise; service status
   * is always LIMITED.
   */
  protected PatchingPhase getpatchingPhase() {
    PatchingPhase phase = null;
    if (getPatchSession().isRollback()) {
      phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.ROLLBACK, ServiceStatus.LIMITED);
    } else {
      phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.LIMITED);
    }
    return phase;
  }

  public boolean isRollbackSupported() {
    return true;
  }
  
  /**
   * Hands the log directory to the remote executor only when one was computed, so the remote copy
   * of this action can report the log after running.
   */
  @Override
  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler,
      PatchActionExecutorContainer container)
      throws RemoteConnectionException, PatchActionException {
    super.prepareRemoteActionExecutionHost(handler, container);
    //send info to action executor
    if(logBaseDir != null){
      container.addPatchActionParameter(ROOT_CRS_LOG_LOC, logBaseDir);
    }
  }
  
  @Override
  public void setupRemoteActionExecutionEnvironment(
    MutablePatchSession patchSession,
    PatchActionExecutorContainer container) throws PatchActionException {
    super.setupRemoteActionExecutionEnvironment(patchSession, container);
    // Stays null on the remote side when the sender had no log directory.
    logBaseDir = (String)container.getPatchActionParameterValue(ROOT_CRS_LOG_LOC);
  }
  
  /**
   * logBaseDir is set again on the copy so a cloned action can still report the log location
   * without calling generateSteps.
   */
  @Override
  public PatchAction clone() throws CloneNotSupportedException {
    PatchAction patchAction = super.clone();
    ((CRSShutDownStartupAction)patchAction).logBaseDir = logBaseDir;
    return patchAction;    
  }

  /**
   * Scans regular files in logBaseDir and returns the path of the newest one whose name starts
   * with "hapatch_" for SIHA targets or "crspatch_" for all others. Example for a CRS target:
   * crspatch_a.log modified at 100, crspatch_b.log at 200 and hapatch_c.log at 300 gives
   * crspatch_b.log. The comparison is strict, so on equal timestamps the first file listed wins.
   */
  private String getLogFile(PatchTarget target) {
    String type = target.getType();
    String logFilePrefix = "crspatch_";
    if(type.equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue())){
      logFilePrefix = "hapatch_";
    }
    
    String logFile = null;
    if (!StringUtil.isNullOrEmpty(logBaseDir, true)) {
      File dirFile = new File(logBaseDir);
      if (dirFile.exists()) {
        File[] files = dirFile.listFiles(new FileFilter() {
          @Override
          public boolean accept(File file) {
            return file.isFile();
          }

        });
        // Starting at the lowest long means any matching file's timestamp, even 0, is taken as the
        // first candidate.
        long lastMod = Long.MIN_VALUE;
        File lastModifedFile = null;
        if (files != null && files.length > 0) {
          for (File file : files) {
            if (file.lastModified() > lastMod && file.getName().startsWith(logFilePrefix)) {
              lastModifedFile = file;
              lastMod = file.lastModified();
            }
          }
          if (lastModifedFile != null) {
            logFile = lastModifedFile.getAbsolutePath();
          }
        }
      }
    }
    return logFile;
  }
  
  private String getLogBaseDir(PatchTarget target) {
    String crsConfigConst = "crsconfig";
    String cfgToolsConst = "cfgtoollogs";
    String crsDataConst = "crsdata";
    String parentDir = target.getHome().getLocation() 
      + File.separator + cfgToolsConst 
      + File.separator + crsConfigConst;
    String primarypatchVersion  = PatchPlanner.getInstance().getPrimaryPatchVersion();
    
    if (DBPatchingUtil.isVersionEqalOrlater(primarypatchVersion, "12.2.0.0")) {
      String oracleBase = OUIDriver.checkOracleBase(target.getHome().getLocation());
      parentDir = oracleBase
        + File.separator + crsDataConst
        + File.separator + target.getHost().getHost()
        + File.separator + crsConfigConst;   
    }
    return parentDir;
  }
}
