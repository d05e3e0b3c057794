/*
 * Turns a SQL-patch automation action into execution steps that run OPatch datapatch against
 * single-instance or RAC databases. The Builder makes a command only for a CommandAction whose
 * type is one of five SQL-patch action types. getApplicableTargets picks targets by the action's
 * acts-on type and stripe, and generateExecutionSteps builds one context per target.
 * getExecutionStep then decides whether SQL runs, switches to the standby context when needed,
 * resolves an ORACLE_SID, and assembles one shell command line, adding the clone home when the
 * action lists -oh.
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
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.cookies.CRSMakeCloneHome;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.patchmodel.GenericPatch;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class SqlPatchCommand extends Command {

    /**
     * Matched case-insensitively against every parameter of every command in the action; each
     * match appends "-oh <clone home>" once, so a repeated -oh parameter is appended repeatedly.
     */
    private static final String ohOption = "-oh";

    /**
     * Held as CommandAction as well as passed to super, so isActsOnClone, getCommand, getActsOn
     * and getStripe can be called on it directly.
     */
    CommandAction automationAction;
    Logger logger = Logger.getLogger(SqlPatchCommand.class.getName());

    public SqlPatchCommand(CommandAction automationAction) {
        super(automationAction);
        this.automationAction = automationAction;
    }

    @Override
    protected List<ExecutionStep> generateExecutionSteps(ConfigGraph g,
            List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        List<ExecutionStep> steps = new ArrayList<ExecutionStep>();
        // One populator serves all targets; each target still gets its own fresh context.
        CRSContextPopulator contextPopulator = new CRSContextPopulator();

        // For each target create a CommandContext and pass it to getExecutionStep

        for (AbstractBaseTarget target : actsOnlyOnTargets) {
            // Construct the context, add targets, etc.
            CommandContext context = contextPopulator.populateContext(g, target, getHost());

            // Adjust the context for acts_on_clone steps
            if (automationAction.isActsOnClone()) {
                // Only acts-on-clone actions get the clone adjustment; other actions keep the
                // context exactly as populated.
                contextPopulator.fixCloneContext(context);
            }

            ExecutionStep executionStep = getExecutionStep(context);
            // A null step means this target needs no SQL work, or it is a RAC prereq in upgrade
            // mode, so the list can be shorter than the targets or empty.
            if (executionStep != null) {
                steps.add(executionStep);
            }
        }
        return steps;
    }

    private ExecutionStep getExecutionStep(CommandContext context) {

        OracleHome oh = context.getFirstTarget(OracleHome.class); // OH
        AbstractBaseTarget db = context.getPrimaryTarget();

        // The patch list is always taken for the RAC applicability type, whether the target is an
        // SI or a RAC database, and is only used for the should-execute decision.
        List<GenericPatch> patches = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag()
                .getPatchesForTargetType(CommandUtils
                        .getApplicabilityTargetType(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.rac.toString()));

        if (DBCommandUtils.shouldExecuteSqlCommand(db, patches, automationAction)) {
            if (DBCommandUtils.isPhysicalStandbyDatabase(db)) {
                // The standby path replaces the whole context, so oh and db are read again;
                // otherwise the command would use the standby's original home and target.
                context = DBCommandUtils.resetContextForStandbyDB(db);
                oh = context.getFirstTarget(OracleHome.class); // OH
                db = context.getPrimaryTarget();
            }

            // The step starts with no commands; the single datapatch line is added at the end.
            ExecutionStep executionStep = CommandUtils.getBasicExecutionStep(automationAction, context,
                    null);
            if (automationAction.isActsOnClone() && DBCommandUtils.isRemoteDB(db)) {
                // For step running on remote db, will not try to navigate to oh on remote host
                // as it do not have clone oh on it actually.
                logger.info("Current step is running on remote db " + db.getDisplayName()
                        + ". Set acts_on_clone property to null");
                // A remote database has no clone home on its host, so acts_on_clone is cleared on
                // the step's action before the command is built.
                executionStep.getAutomationAction().setActsOnClone(null);
            }

            // target can be RacDB or SiDB
            List<String> cmds = new ArrayList<String>();
            StringBuilder cmd = new StringBuilder();
            // The phase is read once and drives both the RAC upgrade-mode skip and whether the
            // prereq parameter is added.
            boolean isPrereqPhase = this.getPatchingPhase().getPhaseType().equals(PhaseType.PRE_REQ);

            // For any other primary target type no datapatch prefix is written, so cmd holds only
            // any -oh options or stays empty.
            if ((db instanceof SIDatabase) || (db instanceof RACDatabase)) {
                // PRE_REQ phase is skipped for RAC DB in SQL patch upgrade mode
                if (db instanceof RACDatabase) {
                    boolean isSQLPatchUpgradeMode = DBCommandUtils.isSQLPatchUpgradeMode();
                    if (isPrereqPhase && ( isSQLPatchUpgradeMode)) {
                        return null;
                    }
                }
                // This may throw PatchPlanException, and for a RAC database outside OPATCH mode it
                // may move the step's host to the running instance's host.
                String OracleSid = getOracleSIDForActiveInstance(executionStep, db);

                if (isPrereqPhase) {
                    // With home /u01/db and SID ORCL1 this gives "ORACLE_HOME=/u01/db
                    // ORACLE_SID=ORCL1 /u01/db/OPatch/datapatch" followed by a space and the
                    // PREREQ parameter value.
                    cmd.append(
                            "ORACLE_HOME=" + oh.getPath() + " ORACLE_SID=" + OracleSid + " " + oh.getPath() + "/OPatch/datapatch "
                                    + DBCommandParameters.PREREQ.getValue());
                } else {
                    cmd.append("ORACLE_HOME=" + oh.getPath() + " ORACLE_SID=" + OracleSid + " " + oh.getPath() + "/OPatch/datapatch");
                }

            }

            // get the options of the action
            List<oracle.opatch.system.db.automation.jaxb.Command> automationCommands = automationAction.getCommand();
            for (oracle.opatch.system.db.automation.jaxb.Command automationCommand : automationCommands) {
                List<String> params = automationCommand.getParameter();
                for (String param : params) {
                    // The clone home is skipped for remote databases, which matches clearing
                    // acts_on_clone above; the check reads the current context, which may be the
                    // standby one.
                    if (ohOption.equalsIgnoreCase(param) && !DBCommandUtils.isRemoteDB(context.getPrimaryTarget())) {
                        cmd.append(" ").append(ohOption).append(" ").append(getCloneHome(context));
                    }
                }
            }

            // Add all the commands
            cmds.add(cmd.toString());

            // cmds always holds exactly one string here, so exactly one Command is added to the
            // step.
            for (String cmdText : cmds) {
                executionStep.getCommand().add(new ExecutionStep.Command(cmdText));
            }

            return executionStep;

        } else {
            return null;
        }

    }

    /**
     * Resolution order: an instance gives its own name, a single-instance database gives its
     * instance name, and a RAC database looks for a running instance; any other type throws.
     */
    private String getOracleSIDForActiveInstance(ExecutionStep executionStep, AbstractBaseTarget primaryTarget) {
        if (primaryTarget instanceof RACDBInstance) {
            RACDBInstance instance = (RACDBInstance) primaryTarget;
            return instance.getInstanceName();
        } else if (primaryTarget instanceof RACDatabase) {
            RACDatabase racDB = (RACDatabase) primaryTarget;
            ExecutionMode exeMode = PatchPlanner.getInstance().getOPlanEnv().getExecutionMode();
            // Execution modes are compared by name, ignoring case; in OPATCH mode the SID lookup
            // goes to DBCommandUtils without scanning instances.
            if (ExecutionMode.OPATCH.toString().equalsIgnoreCase(exeMode.toString())) {
                return DBCommandUtils.getOracleSID(executionStep, primaryTarget);
            } else {
                // Instances are checked in list order: the first one marked "yes" wins and the
                // step's host moves to it, one with a null flag stops the scan and falls back to
                // DBCommandUtils, and any other value is skipped.
                for (RACDBInstance rdbi : racDB.getDbInstances()) {
                    if (rdbi.getIsRunning() != null) {
                        if ("yes".equals(rdbi.getIsRunning())) {
                            // set the executionStep's host to the running instance's host.
                            executionStep.setHost(rdbi.getHost());
                            return rdbi.getInstanceName();
                        }
                    } else {
                        return DBCommandUtils.getOracleSID(executionStep, primaryTarget);
                    }
                }
            }
            // Reached when the list is empty or every instance has a non-null flag other than
            // "yes"; the message names the step's current host.
            throw new PatchPlanException(
                    "There is no RAC DB Instance running on " + executionStep.getHost().getHostName());
        } else if (primaryTarget instanceof SIDatabase) {
            SIDatabase siDB = (SIDatabase) primaryTarget;
            return siDB.getInstanceName();
        }
        throw new PatchPlanException("Can not get OracleSID from " + primaryTarget.getClass().getName());
    }

    @Override
    protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
        // The acts-on string is mapped to a model class, and the graph returns targets of that
        // class within the action's stripe.
        Class<? extends AbstractBaseTarget> type = SystemModelUtils.getClassForType(automationAction.getActsOn());

        return g.getTargets(type, automationAction.getStripe());
    }

    /**
     * Asks CRSMakeCloneHome for the clone path that matches the source home; the result is null
     * when the primary target is neither a RACDatabase nor an SIDatabase.
     */
    private String getCloneHome(CommandContext context) {
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        AbstractBaseTarget db = context.getPrimaryTarget();
        String clonePath = null;
        if (db instanceof RACDatabase) {
            RACDatabase racDB = (RACDatabase) db;
            // get the clonePath based on Source OH
            clonePath = ((CRSMakeCloneHome) PatchPlanner.getInstance().getMakeCloneHome()).getClonePathforRAC(racDB, oh);
        } else if (db instanceof SIDatabase) {
            SIDatabase siDB = (SIDatabase) db;
            // get the clonePath based on Source OH
            clonePath = ((CRSMakeCloneHome) PatchPlanner.getInstance().getMakeCloneHome()).getClonePathforSIDB(siDB, oh);
        }
        return clonePath;
    }

    public static class Builder implements CommandBuilder<SqlPatchCommand> {

        public Builder() {}

        @Override
        public SqlPatchCommand getCommand(ActionType action, Strategy strategy) {
            // Accepts SqlPatch, SqlPatchApply, SqlPatchRollback, SqlPatchSwitchback and
            // SqlPatchRestore; any other action, or one that is not a CommandAction, yields null.
            if (action instanceof CommandAction && (action.getType().equals(DBCommandActionType.SqlPatch.toString())
                    || action.getType().equals(DBCommandActionType.SqlPatchApply.toString())
                    || action.getType().equals(DBCommandActionType.SqlPatchRollback.toString())
                    || action.getType().equals(DBCommandActionType.SqlPatchSwitchback.toString())
                    || action.getType().equals(DBCommandActionType.SqlPatchRestore.toString())) ) {
                return new SqlPatchCommand((CommandAction) action);
            }
            return null;
        }
    }
}
