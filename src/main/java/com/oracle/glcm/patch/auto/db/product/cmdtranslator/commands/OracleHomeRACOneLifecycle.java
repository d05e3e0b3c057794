/*
 * Builds srvctl relocate steps that move a running RAC One Node database to another node before an
 * Oracle home on this host is patched. For each Oracle home target, generateExecutionSteps builds
 * a context and runs the skip check, which scans the planner's system entities for the database
 * instance running from that home on that host and stores it in activeRACDBInst. getShellCommands
 * and getExecutionStep read that field, so they must run after the skip check for the same
 * context. Clone targets whose path equals their original home get no step, and DCLI steps run on
 * the local host.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;

import dbmodel.BaseClass;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.LifecycleAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class OracleHomeRACOneLifecycle extends Command {

    /**
     * Default only; the constructor always replaces it with the action's type, which
     * getShellCommands compares case-insensitively with relocateout.
     */
    protected String type = DBCommandActionType.relocateout.toString();
    protected Strategy s = Strategy.MANUAL;

    public OracleHomeRACOneLifecycle(ActionType automationAction, String type, Strategy s) {
        super(automationAction);
        this.type = type;
        this.s = s;
    }
    /**
     * Set only by skipStepForRACAndInActiveRACOneDB, which resets it to null on each call;
     * getShellCommands dereferences it, so it must not run before that check.
     */
    private RACDBInstance activeRACDBInst = null;

    /**
     * Returns true (skip) when no RAC database instance runs from this home on this host, when the
     * matched database's type is null or "rac", or when it is "racone" and the instance's
     * isRunning is "no". Any other type, including a running RAC One instance, yields false.
     */
    private boolean skipStepForRACAndInActiveRACOneDB(CommandContext context) {
        OracleHome oh = context.getTarget(OracleHome.class);
        Host host = context.getTarget(Host.class);
        RACDatabase racDB = null;
        // reset activeRACDBInst before every getShellCommands
        activeRACDBInst = null;

        search:
        for (final BaseClass bc : PatchPlanner.getInstance().getConfigGraph().getSystemInstance().getEntities()) {
            if (bc instanceof RACDatabase) {
                racDB = (RACDatabase) bc;
                for (final RACDBInstance racDBInst : racDB.getDbInstances()) {
                    // Both the home path and the host name must match; a path match alone could
                    // pick an instance on another node.
                    if ((racDBInst.getRuns_from().getPath().equals(oh.getPath())) && racDBInst.getHost().getHostName().equals(host.getHostName())) {
                        // found the instance running from this home on this host
                        activeRACDBInst = racDBInst;
                        // A RAC One match ends the whole scan, but any other match only leaves
                        // this database's instance list, so a later database matching the same
                        // home and host replaces it.
                        if ("racone".equals(racDB.getDatabaseType())) {
                            break search;
                        }
                        break;
                    }
                }
            }
        }
        if (activeRACDBInst == null || activeRACDBInst.getDbRAC().getDatabaseType() == null || activeRACDBInst.getDbRAC().getDatabaseType().equals("rac") || (activeRACDBInst.getDbRAC().getDatabaseType().equals("racone") && activeRACDBInst.getIsRunning().equals("no"))) {
            return true;
        }
        return false;
    }

    public List<String> getShellCommands(CommandContext context) {
        OracleHome oh = context.getTarget(OracleHome.class);
        Host host = context.getTarget(Host.class);
        List<String> cmds = new ArrayList<String>();

        /**
         * If action is relocation, switch the relocation node to the non active node.
         */
        if (DBCommandActionType.relocateout.toString().equalsIgnoreCase(type)) {
            // The relocation node is the first instance of the same database whose isRunning is
            // exactly "no"; if there is none, host stays the context host. For example, instances
            // on n1 (yes) and n2 (no) give -n n2.
            for (RACDBInstance inActiveRACOneDBInst : activeRACDBInst.getDbRAC().getDbInstances()) {
                if ("no".equals(inActiveRACOneDBInst.getIsRunning())) {
                    host = inActiveRACOneDBInst.getHost();
                    break;
                }
            }
        }
        /**
         * Creating command to be run, using the srvctl binary of the Oracle home.
         * 
         * Example Command : ORACLE_HOME=<home> <home>/bin/srvctl relocate database -d <db> -n <node> -w 30 -v
         */

        String relocateCmd = "ORACLE_HOME=" + oh.getPath() + " " + oh.getPath() + "/bin/srvctl relocate database -d "
                + activeRACDBInst.getDbRAC().getDatabaseName() + " -n " + host.getHostName() + " -w 30 -v";
        cmds.add(relocateCmd);
        return cmds;
    }

    /**
     * Starts from the framework's basic step for this action and appends one step command per
     * shell string, so each step carries exactly one srvctl command.
     */
    public ExecutionStep getExecutionStep(CommandContext c) {
        ExecutionStep executionStep = CommandUtils.getBasicExecutionStep(automationAction, c, null);
        for (String cmd : getShellCommands(c)) {
            executionStep.getCommand().add(new ExecutionStep.Command(cmd));
        }
        return executionStep;
    }
    List<String> processed = new ArrayList<String>();

    @Override
    public List<ExecutionStep> generateExecutionSteps(ConfigGraph g, List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        List<ExecutionStep> steps = new ArrayList<ExecutionStep>();
        CRSContextPopulator contextPopulator = new CRSContextPopulator();

        // Outside phases in which RAC instances are shut down, no steps are produced.
        if (CommandUtils.shouldShutdownRACInstance(getPatchingPhase())) {
            List<OracleHome> ohs = (List<OracleHome>) actsOnlyOnTargets;
            for (OracleHome target : ohs) {
                CommandContext context = contextPopulator.populateContext(g, target, getHost());
                /* skip making commands for following cases:
-----(No database instance runs from this home on this host)
-----(If the target DB is a RAC database)
-----(If the target DB is an inactive RAC One instance on this host)
* */
                if (skipStepForRACAndInActiveRACOneDB(context)) {
                    continue;
                }
                // For clone-acting actions the context is fixed up for the clone first; when the
                // clone's original home has the same path as the home, the target is skipped.
                if (automationAction.isActsOnClone()) {
                    contextPopulator.fixCloneContext(context);
                    OracleHome oh = context.getFirstTarget(OracleHome.class);
                    if (oh.getOriginalOracleHome() != null
                            && oh.getOriginalOracleHome().getPath().equals(oh.getPath())) {
                        continue;
                    }
                }
                ExecutionStep step = getExecutionStep(context);
                // With the DCLI strategy the step is pinned to the graph's local host.
                if (s.equals(Strategy.DCLI)) {
                    step.setHost(g.getLocalHost());
                }
                steps.add(step);
            }
        }
        return steps;
    }

    @Override
    protected List<? extends dbmodel.common.AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
        // Only OracleHome targets of the action's stripe are candidates.
        return g.getTargets(OracleHome.class, automationAction.getStripe());
    }

    @Override
    protected boolean includeTargetByVersion(ConfigGraph configGraph, AbstractBaseTarget abstractBaseTarget, ExecutionMode executionMode) {
        // No version filtering: every candidate home is kept.
        return true;
    }

    public static class Builder implements CommandBuilder<OracleHomeRACOneLifecycle> {

        @Override
        public OracleHomeRACOneLifecycle getCommand(ActionType action, Strategy s) {
            // Returns null for anything but a LifecycleAction acting on "OracleHomeRACOne"; the
            // action's own type and the strategy pass to the command.
            if (action instanceof LifecycleAction && action.getActsOn() != null && action.getActsOn().equals("OracleHomeRACOne")) {

                OracleHomeRACOneLifecycle command = new OracleHomeRACOneLifecycle(action, action.getType(), s);
                return command;
            } else {
                return null;
            }
        }
    }
}
