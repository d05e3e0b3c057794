/*
 * Turns three command actions (disable cluster, start up in upgrade mode, enable cluster) into
 * execution steps that write small SQL scripts under the Oracle home and run them with sqlplus as
 * sysdba. generateExecutionSteps builds one context per target and asks getExecutionStep for a
 * step, which filters targets, resolves the instance SID and attaches the shell commands made by
 * one of three generators. The static DB_LOG is set in getExecutionStep just before a generator
 * runs, and every generator reads it, so that order must hold. Only RAC databases in SQL patch
 * upgrade mode outside the prerequisite phase get a step.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.SystemModelUtils;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.patchmodel.GenericPatch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class SQLPatchUpgradeModeCommand extends Command {
    /**
     * Static, so one value is shared by every instance; each call to getExecutionStep overwrites
     * it with the directory for the current SID, and the enable command deletes that directory at
     * the end.
     */
    private static  String DB_LOG = null;
    /**
     * Kept here as well as in the superclass because the type, clone flag, acts-on type and stripe
     * are all read from it.
     */
    CommandAction automationAction;
    Logger logger = Logger.getLogger(SQLPatchUpgradeModeCommand.class.getName());

    public SQLPatchUpgradeModeCommand(CommandAction automationAction) {
        super(automationAction);
        this.automationAction = automationAction;
    }


    @Override
    protected List<ExecutionStep> generateExecutionSteps(ConfigGraph g, List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        List<ExecutionStep> steps = new ArrayList<>();
        CRSContextPopulator contextPopulator = new CRSContextPopulator();
        for (AbstractBaseTarget target : actsOnlyOnTargets) {
            CommandContext context = contextPopulator.populateContext(g, target, getHost());
            if (automationAction.isActsOnClone()) {
                contextPopulator.fixCloneContext(context);
            }
            ExecutionStep executionStep = getExecutionStep(context);
            if (executionStep != null) {
                steps.add(executionStep);
            }
        }

        return steps;
    }

    /**
     * Returns null when the SQL command should not run, when the target is not a RAC database in
     * upgrade mode, or in the prerequisite phase; otherwise returns the basic step with the
     * generated commands appended.
     */
    private ExecutionStep getExecutionStep(CommandContext context) {
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        AbstractBaseTarget db = context.getPrimaryTarget();

        // Patches registered for the rac applicability target type, used only to decide whether
        // the SQL command applies to this database.
        List<GenericPatch> patches = PatchPlanner.getInstance()
                .getOPlanEnv()
                .getPatchesBag()
                .getPatchesForTargetType(CommandUtils.getApplicabilityTargetType(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.rac.toString()));
        if(!DBCommandUtils.shouldExecuteSqlCommand(db,patches,automationAction)){
            return null;
        }

        // For a physical standby the whole context is replaced, so the Oracle home and primary
        // target are read again; later steps must use the standby's values, not the original ones.
        if(DBCommandUtils.isPhysicalStandbyDatabase(db)){
            context=DBCommandUtils.resetContextForStandbyDB(db);
            oh = context.getFirstTarget(OracleHome.class);
            db = context.getPrimaryTarget();
        }

        ExecutionStep executionStep = CommandUtils.getBasicExecutionStep(this.automationAction, context, null);

        // Clear acts_on_clone when the step runs on a remote database.
        if (this.automationAction.isActsOnClone() && DBCommandUtils.isRemoteDB(db)) {
            logger.info("Current step is running on remote db " + db.getDisplayName() + ". Set acts_on_clone property to null");
            executionStep.getAutomationAction().setActsOnClone(null); 
        }

        List<String> cmds = new ArrayList<>();
        //Check whether SQL patch upgrade mode is enabled
        boolean isSQLPatchUpgradeMode=false;
        // Prerequisite phase is checked because no SQL script should be run while only checking
        // prerequisites.
        boolean isPrereqPhase = this.getPatchingPhase().getPhaseType().equals(PhaseType.PRE_REQ);
        List<String> tempCmds = null;
        isSQLPatchUpgradeMode = DBCommandUtils.isSQLPatchUpgradeMode();
        // Any target other than a RACDatabase, or any run without upgrade mode, falls through to
        // the else branch and yields no step.
        if (db instanceof RACDatabase && isSQLPatchUpgradeMode) {
            if (isPrereqPhase && isSQLPatchUpgradeMode){
                    return null;
            }
            // May move the step's host to the host of the running instance and may throw
            // PatchPlanException when no instance is found.
            String OracleSid = this.getOracleSIDForActiveInstance(executionStep, db);
            String actionType = this.automationAction.getType();
            // For an Oracle home /u01/db and SID orcl1 on Unix this gives
            // /u01/db/cfgtoollogs/opatchautodb/sqlupgrade_orcl1.
            DB_LOG = oh.getPath()+File.separator+"cfgtoollogs"+File.separator+"opatchautodb"+File.separator+"sqlupgrade_"+OracleSid;
            // Ends with "@" so each generator appends a script path; with the values above it
            // reads "cd /u01/db; ORACLE_HOME=/u01/db ORACLE_SID=orcl1 ./bin/sqlplus / as sysdba
            // @".
            String sqlPlusCmd = "cd " + oh.getPath()
                    + "; ORACLE_HOME=" + oh.getPath()
                    + " ORACLE_SID=" + OracleSid
                    + " " + "./bin/sqlplus / as sysdba @";

            // An action type matching none of the three leaves tempCmds null, and the step is
            // still returned with no commands added.
            if (DBCommandActionType.SqlPatchDisableCluster.name().equals(actionType)) {
                tempCmds = generateSqlPatchClusterDisableCommand(sqlPlusCmd);
            } else if (DBCommandActionType.SqlPatchStartupUpgradeMode.name().equals(actionType)) {
                tempCmds = generateDBStartupInUpgradeModeCommand(sqlPlusCmd);
            } else if (DBCommandActionType.SqlPatchEnableCluster.name().equals(actionType)) {
                tempCmds = generateSqlPatchClusterEnableCommand(sqlPlusCmd);
            }

            if(tempCmds!=null && !tempCmds.isEmpty()){
                cmds.addAll(tempCmds);
            }
        } else {
            return null;
        }

        // Commands are appended in list order, since each script must be written before sqlplus
        // reads it.
        for(String s:cmds){
            executionStep.getCommand().add(new ExecutionStep.Command(s));
        }
        return executionStep;
    }

    /**
     * Only this generator creates the DB_LOG directory; it then writes a two-line script setting
     * cluster_database=false in the spfile and runs it.
     */
    private List<String> generateSqlPatchClusterDisableCommand(String sqlPlusCmd) {
        List<String> cmds = new ArrayList<>();
        String dataPatchfileForSetClusterFalse = DB_LOG+ File.separator+"dataPatchfileForSetClusterFalse.sql";
        cmds.add("mkdir -p "+DB_LOG);
        cmds.add("echo 'alter system set cluster_database=false scope=spfile;' > "+dataPatchfileForSetClusterFalse);
        cmds.add("echo 'quit' >> "+dataPatchfileForSetClusterFalse);
        cmds.add(sqlPlusCmd + dataPatchfileForSetClusterFalse);
        return cmds;
    }

    /**
     * Sets cluster_database back to true in the spfile and shuts the instance down in one script,
     * then removes the whole DB_LOG directory, including scripts left by the other two commands.
     */
    private List<String> generateSqlPatchClusterEnableCommand(String sqlPlusCmd) {
        List<String> cmds = new ArrayList<>();

        String dataPatchfileForSetClusterTrue = DB_LOG+ File.separator+"dataPatchfileForSetClusterTrue.sql";
        cmds.add("echo 'alter system set cluster_database=true scope=spfile;' > "+dataPatchfileForSetClusterTrue);
        cmds.add("echo 'shutdown' >> "+dataPatchfileForSetClusterTrue);
        cmds.add("echo 'quit' >> "+dataPatchfileForSetClusterTrue);
        cmds.add(sqlPlusCmd + dataPatchfileForSetClusterTrue);
        cmds.add("rm -rf "+ DB_LOG);
        return cmds;
    }

    /**
     * Writes into DB_LOG without creating it, so it relies on the directory made by the disable
     * command for the same SID.
     */
    private List<String> generateDBStartupInUpgradeModeCommand(String sqlPlusCmd) {
        List<String> cmds = new ArrayList<>();

        String dataPatchfileForStartupUpgrade = DB_LOG+ File.separator+"dataPatchfileForStartupUpgrade.sql";
        cmds.add("echo 'startup upgrade' > "+dataPatchfileForStartupUpgrade);
        cmds.add("echo 'quit' >> "+dataPatchfileForStartupUpgrade);
        cmds.add(sqlPlusCmd + dataPatchfileForStartupUpgrade);

        return cmds;
    }

    /**
     * RACDBInstance and SIDatabase give their instance name directly; a RACDatabase goes through
     * the execution mode and its instance list; any other type throws PatchPlanException.
     */
    private String getOracleSIDForActiveInstance(ExecutionStep executionStep, AbstractBaseTarget primaryTarget) {
        if (primaryTarget instanceof RACDBInstance) {
            RACDBInstance instance = (RACDBInstance) primaryTarget;
            return instance.getInstanceName();
        } else if (primaryTarget instanceof RACDatabase) {
            RACDatabase racDB = (RACDatabase) primaryTarget;
            ExecutionMode exeMode = PatchPlanner.getInstance().getOPlanEnv()
                    .getExecutionMode();
            // In OPATCH execution mode the instance list is not examined at all.
            if (ExecutionMode.OPATCH.toString()
                    .equalsIgnoreCase(exeMode.toString())) {
                return DBCommandUtils.getOracleSID(executionStep, primaryTarget);
            }
            // Instances are checked in list order: the first marked "yes" wins and moves the step
            // to its host, one with no running flag ends the loop by falling back to the helper,
            // and any other value is skipped. A null flag before a "yes" therefore returns the
            // helper's SID.
            for (RACDBInstance rdbi : racDB.getDbInstances()) {
                if (rdbi.getIsRunning() != null) {
                    if ("yes".equals(rdbi.getIsRunning())) {
                        executionStep.setHost(rdbi.getHost());
                        return rdbi.getInstanceName();
                    }
                } else {
                    return DBCommandUtils.getOracleSID(executionStep, primaryTarget);
                }
            }
            // Reached only when every instance has a non-null flag other than "yes", or the list
            // is empty.
            throw new PatchPlanException("There is no RAC DB Instance running on" + executionStep.getHost()
                    .getHostName());
        } else if(primaryTarget instanceof SIDatabase){
            SIDatabase siDB = (SIDatabase) primaryTarget;
            return siDB.getInstanceName();
        } else {
            throw new PatchPlanException("Can not get OracleSID from " + primaryTarget.getClass().getName());
        }
    }

    /**
     * Targets of the class named by the action's acts-on type, limited to the action's stripe.
     */
    @Override
    protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
        Class<? extends AbstractBaseTarget> type = SystemModelUtils.getClassForType(automationAction.getActsOn());
        List<? extends AbstractBaseTarget> applicableTargets = g.getTargets(type, this.automationAction.getStripe());
        return applicableTargets;
    }

    /**
     * Builds the command only for a CommandAction whose type is one of the three cluster or
     * upgrade-mode actions; any other action gives null.
     */
    public static class Builder implements CommandBuilder<SQLPatchUpgradeModeCommand> {
        @Override
        public SQLPatchUpgradeModeCommand getCommand(ActionType action, Strategy strategy) {
            if (action instanceof CommandAction &&
                    (action.getType().equals(DBCommandActionType.SqlPatchDisableCluster.toString()) ||
                            action.getType().equals(DBCommandActionType.SqlPatchStartupUpgradeMode.toString()) ||
                            action.getType().equals(DBCommandActionType.SqlPatchEnableCluster.toString()))) {
                SQLPatchUpgradeModeCommand command = new SQLPatchUpgradeModeCommand((CommandAction) action);
                return command;
            }
            return null;
        }
    }
}
