/*
 * Abstract base for patch actions that stop and start Oracle homes and DB consoles, and save or
 * start PDB state, around patching. Subclasses call the protected builders. Each builder packs
 * parameters into a map, turns the map into an ActionType through CommandDetailsGenerator, and
 * gets a Command from the planner's command factory using the MANUAL strategy and the phase from
 * getPatchingPhase. It then expands that Command into steps through getsteps. generateSteps here
 * only caches the planner's config graph in the configGraph field and returns no steps.
 * executeSteps reports a message for the current goal, may turn on SRVM tracing to a per-host
 * file, and then hands the steps to the superclass.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;
import oracle.ops.mgmt.trace.Trace;

public abstract class DBShutDownStartupAction extends DBCommonPatchAction {
    /**
     * Null until generateSteps fills it from the PatchPlanner singleton.
     */
    protected ConfigGraph configGraph = null;

    /**
     * Picks which DB console command getStopStartDBConsoleCommandExecutionSteps builds; any value
     * other than STOP yields the start command.
     */
    public static enum StopStartOperation {
        STARTUP,
        STOP
    }

    public DBShutDownStartupAction(Goal goal) {
        super(goal);
    }

    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // The initial true is never returned: either the check's answer comes back, or its
        // OPatchAutoException is rethrown wrapped in PatchActionException.
        boolean isActionRequired = true;
        try {
            isActionRequired = isCommandNeedsToBeExecuted(patchTarget);
            return isActionRequired;
        } catch (OPatchAutoException e) {
            throw new PatchActionException(e);
        }
    }

    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    @Override
    protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget) throws OPatchAutoException {
        PatchActionResult result = new PatchActionResult();
        displayMessage(patchTarget);
        // Tracing is set up only when this logger is at FINEST and SRVM tracing is not already on,
        // so an existing trace setup is left untouched.
        if (_logger.isLoggable(Level.FINEST) && !Trace.isTraceEnabled()) {

            // One trace file per host under /tmp; for host node1 the file is
            // /tmp/liveoutput_node1.trc.
            String traceFile = "/tmp/liveoutput_" + patchTarget.getHost().getHost() + ".trc";

            // Set appropriate trace parameters
            Trace.setMaxLogOutputSize(100);
            Trace.setMaxLogOutputFiles(4);
            Trace.traceEnabled(true);
            Trace.setTraceLevel(5);
            boolean ret = Trace.configure(false, false, true, true, traceFile, true, true);
            Trace.out("Trace.configure returns " + ret);

            // Enabling real time logging for trace:
            Trace.enableLogging(traceFile);

            _logger.finest("SRVM output is available in the path for " + getCurrentGoal().getName() + "::" + Trace.getTraceFile());
        }
        // The message and trace setup happen before any step runs; the steps themselves run in the
        // superclass.
        result = super.executeSteps(executionSteps, patchTarget);
        return result;
    }

    private void displayMessage(PatchTarget target) {
        Goal goal = getCurrentGoal();
        // Shared and non-shared RAC target types both collapse to the plain RAC type for the
        // message; any other type passes through unchanged before upper-casing.
        String type = !target.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())
                && !target.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue()) ? target.getType() : DBProductTypes.PRODUCT_TYPE_RAC
                .getValue();
        type = type.toUpperCase();
        // Goals other than startup, finalize, shutdown and prepare_shutdown report nothing.
        if (goal.equals(StartupPhase.Goal.startup)) {
            Reporting.report(getLocalizedString("DBShutdownStartupAction.start.message", type));
        } else if (goal.equals(StartupPhase.Goal.finalize)) {
            Reporting.report(getLocalizedString("DBShutdownStartupAction.finalize.message", type));
        } else if (goal.equals(ShutdownPhase.Goal.shutdown)) {
            Reporting.report(getLocalizedString("DBShutdownStartupAction.stop.message", type));
        } else if (goal.equals(ShutdownPhase.Goal.prepare_shutdown)) {
            Reporting.report(getLocalizedString("DBShutdownStartupAction.prepareshutdown.message", type));
        }
    }

    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        // Caches the graph for the subclass builders; this base contributes no steps of its own.
        configGraph = PatchPlanner.getInstance().getConfigGraph();
        return new ArrayList<ExecutionStep>();
    }

    protected List<ExecutionStep> getStopOracleHomeCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget, String targetHome,
            String acts_on) throws OPatchAutoException {
        String stop_title_key = "Stop-Home-Title";
        String stop_msg_key = "Stop-Home-Message";

        // Stopping targets ServiceStatus DOWN with the Stop-Home readme keys; the start builder
        // below mirrors this with UP and the Start-Home keys.
        List<ExecutionStep> steps = getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.stop.toString(),
                targetHome, ServiceStatus.DOWN, acts_on, stop_title_key, stop_msg_key);

        return steps;
    }

    protected List<ExecutionStep> getStartOracleHomeCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget, String targetHome,
            String acts_on) throws OPatchAutoException {
        String start_title_key = "Start-Home-Title";
        String start_msg_key = "Start-Home-Message";

        List<ExecutionStep> steps = getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.start.toString(),
                targetHome, ServiceStatus.UP, acts_on, start_title_key, start_msg_key);

        return steps;
    }

    private List<ExecutionStep> getStopStartOracleHomeCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget, String commandType,
            String targetHome, ServiceStatus status, String acts_on, String readMeTitleKey, String readMeMsgKey) throws OPatchAutoException {
        // The parameters are keyed by ActionTypeParams. The stripe is fixed to oracle.server on
        // the given target home, and the dependency type is the single entry OracleHome.
        HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, commandType);
        argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, acts_on);
        argList.put(CommandDetailsGenerator.ActionTypeParams.SERVICE_STATUS, status);
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.server");
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, targetHome);
        List<String> dependency_type = new ArrayList<String>();
        dependency_type.add("OracleHome");
        argList.put(CommandDetailsGenerator.ActionTypeParams.DEPENDENCY_TYPE, dependency_type);
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, readMeTitleKey);
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, readMeMsgKey);
        // parseBoolean yields false for anything but a case-insensitive "true", so only an
        // explicit true switches to the SIDB-only commands.
        String option = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.SIDB_ONLY.getValue())
                .getValue();
        ActionType actionType;
        // In SIDB-only mode, stop and start are rewritten to StopSIDBOnly and StartSIDBOnly and
        // built as a COMMAND_ACTION. Otherwise the original type is built as a LIFECYCLE_ACTION.
        // Any other type keeps its value in either case.
        if (Boolean.parseBoolean(option)) {
            if (argList.get(CommandDetailsGenerator.ActionTypeParams.TYPE).equals(DBCommandActionType.stop.toString())) {
                argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.StopSIDBOnly.toString());
            } else if (argList.get(CommandDetailsGenerator.ActionTypeParams.TYPE).equals(DBCommandActionType.start.toString())) {
                argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.StartSIDBOnly.toString());
            }
            actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
        } else {
            actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.LIFECYCLE_ACTION, argList);
        }
        PatchingPhase phase = getPatchingPhase();
        Command stopStartOracleHomeCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);

        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, stopStartOracleHomeCommand);

        return steps;
    }

    /**
     * Both branches use LIMITED service status; only the phase type differs, ROLLBACK for a
     * rollback session and APPLY otherwise.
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

    protected List<ExecutionStep> getStopStartDBConsoleCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget, String acts_on,
            StopStartOperation operation) throws OPatchAutoException {
        // Unlike the home builder, the console command is always a COMMAND_ACTION whatever the
        // SIDB-only option says, and it sets no stripe, service status or dependency parameters.
        HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
        if (operation == StopStartOperation.STOP) {
            argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.StopDbConsole.toString());
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Stop-DbConsole-Title");
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Stop-DbConsole-Message");
        } else {
            argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.StartDbConsole.toString());
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Start-DbConsole-Title");
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Start-DbConsole-Message");
        }
        argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, acts_on);

        ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
        PatchingPhase phase = getPatchingPhase();
        Command stopStartDBConsoleCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, stopStartDBConsoleCommand);
        return steps;
    }

    protected List<ExecutionStep> getSavePDBStateCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget, String acts_on)
            throws OPatchAutoException {
        // PDBActions takes the rollback flag and supplies both the action type and the command;
        // the resulting steps are then filtered by getPDBStateCommand.
        PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
        PDBActions.PDBCOmmandModel savePDBCommandModel = pdbAction.getSavePDBStateCommand(configGraph, patchTarget, acts_on);
        List<ExecutionStep> steps = getPDBStateCommand(configGraph, patchTarget, savePDBCommandModel.getActionType(),
                savePDBCommandModel.getPdbCommand());
        return steps;
    }

    protected List<ExecutionStep> getStartPDBStateCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget, String acts_on)
            throws OPatchAutoException {
        PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
        PDBActions.PDBCOmmandModel startPDBCommandModel = pdbAction.getStartPDBStateCommand(configGraph, patchTarget, acts_on);
        List<ExecutionStep> steps = getPDBStateCommand(configGraph, patchTarget, startPDBCommandModel.getActionType(),
                startPDBCommandModel.getPdbCommand());
        return steps;
    }

    /**
     * Expands the command into steps, then asks PDBActions for each non-echo command whether it
     * still needs to run. The check uses the step's home path, user, command text, acts-on value
     * and the DB version of the step's target.
     */
    private List<ExecutionStep> getPDBStateCommand(ConfigGraph configGraph, PatchTarget patchTarget, ActionType actionType, Command pdbStateCommand)
            throws OPatchAutoException {
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, pdbStateCommand);
        for (ExecutionStep step : steps) {
            // Reset for each step. Commands starting with "echo" are never checked and leave the
            // flag as it was.
            boolean isRequired = true;
            for (ExecutionStep.Command command : step.getCommand()) {
                String version = DBPatchingHelper.getDBVersion(step.getActsOnTarget());
                if (!command.getValue().startsWith("echo")) {
                    PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
                    isRequired = pdbAction.isPDBCommandNeedToBeExecuted(getPatchSession(), patchTarget, step.getRunsOnOracleHome().getPath(), step
                            .getUser().getValue(), command.getValue(), actionType.getActsOn(), version);
                }
                if (!isRequired) {
                    // User has performed the action already. Remove the pdb
                    // state command from execution
                    step.getCommand().clear();
                    break;
                }
            }
        }

        return steps;
    }

    /**
     * Reads the stat file named after -s in the command and joins the text after the first "-" on
     * each line with commas. Lines "a-db1" and "b-db2" give "db1,db2". An empty file gives an
     * empty string. Any exception, such as a missing file or a line without "-", gives null.
     */
    protected String listOfDatabasesStopped(String command) {
        StringBuffer buff = new StringBuffer();
        String listOfDBInstanceFile = getStatFileName(command);

        FileInputStream fstream;
        try {
            listOfDBInstanceFile = listOfDBInstanceFile.trim();
            fstream = new FileInputStream(listOfDBInstanceFile);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            // Read File Line By Line
            if ((strLine = br.readLine()) != null) {
                buff.append(strLine.split("-")[1]);
            }

            while ((strLine = br.readLine()) != null) {
                buff.append("," + strLine.split("-")[1]);
            }
            // Close the input stream
            in.close();
            return buff.toString();
        } catch (Exception e) {
            // Unreadable or malformed stat file: no list available
        }

        return null;

    }

    protected String getStatFileName(String commandVal) {
        // Takes the text after the last "-s", trimmed, up to the first space. For "stop -s
        // /tmp/st.txt -n n1" this gives "/tmp/st.txt". With no "-s", the index is -1 + 2 = 1, so
        // the whole command minus its first character is used.
        String statFile = commandVal.substring(commandVal.lastIndexOf("-s") + 2, commandVal.length()).trim();
        int endIndex = statFile.indexOf(" ");
        if (endIndex != -1) {
            statFile = statFile.substring(0, endIndex).trim();
        }
        return statFile;
    }

    protected boolean isGIPatchingRequestedForTwelveDB(String primarypatchVersion) {
        // True only when DBPatchingUtil reports version twelve and GI patching was requested.
        return DBPatchingUtil.isDBVersionTweleve(primarypatchVersion) && DBCommandUtils.isGIPatchingRequested();
    }

    public boolean isRollbackSupported() {
        return true;
    }

}
