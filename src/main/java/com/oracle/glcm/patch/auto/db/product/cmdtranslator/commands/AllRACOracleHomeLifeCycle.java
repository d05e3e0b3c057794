/*
 * Builds the srvctl shell commands that start or stop each Oracle home an AllOracleHome lifecycle
 * action targets, one execution step per home. The Builder creates the command only for a
 * LifecycleAction whose actsOn is exactly "AllOracleHome", and passes the action's type through
 * unchanged as the srvctl verb. generateExecutionSteps builds a CommandContext per home with
 * CRSContextPopulator. It then calls getExecutionStep, which wraps each line from getShellCommands
 * as a separate command in that step. The stat file sits directly in the home directory, and its
 * name depends only on the home, so the same path is used for every host.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.LifecycleAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 *
 * Use srvctl to start/stop the Oracle Home in RAC clustered targets
 *<p>
 *   The stat file is written by srvctl. It is deleted before stop.
 *</p>
 *<p>
 *   Command is&ltverb&gt home -o &ltoraclehome&gt -s &lt stat-file &gt
 *</p>
 */
public class AllRACOracleHomeLifeCycle extends Command {

    /**
     * The srvctl verb, put into the command line as given. It is compared case-insensitively with
     * "stop" to add the pre-stop cleanup and stop options; any other value gets neither.
     */
    protected String type = DBCommandActionType.start.toString();
    protected Strategy s = Strategy.MANUAL;

    public AllRACOracleHomeLifeCycle(ActionType automationAction, String type, Strategy strategy) {
        super(automationAction);
        this.type = type;
        this.s = strategy;
    }

    /**
     * Derives the stat file base name. A clone uses its original home's unique id plus "_clone",
     * so a clone and its original get related but distinct names. For example, unique id "a:b" on
     * a clone gives "a_b_clone".
     */
    private static String getUUID(OracleHome oh) {
        boolean clone = false;
        if (oh.getOriginalOracleHome() != null) {
            oh = oh.getOriginalOracleHome();
            clone = true;
        }
        String id = oh.getUniqueId().replace(':', '_');
        if (clone) id += "_clone";
        return id;
    }

    /**
     * Returns two lines for stop (remove stat file, then srvctl) and one for start. For example,
     * stop on a "rac" home at /u01/db, version 12.x, CRS root, host h1 gives "ORACLE_HOME=/u01/db
     * /u01/db/bin/srvctl stop home -o /u01/db -n h1 -f -stopoption TRANSACTIONAL -s
     * /u01/db/<id>.stat".
     */
    public List<String> getShellCommands(CommandContext ctx) {
        OracleHome oh = ctx.getTarget(OracleHome.class);
        Host host = ctx.getTarget(Host.class);

        List<String> cmds = new ArrayList<String>();
        Logger.getLogger(OracleHomeLifecycle.class.getName()).info("type: " + type);
        String uuid = getUUID(oh);
        File statefile = new File(oh.getPath(), uuid + ".stat");

        if (type.equalsIgnoreCase(DBCommandActionType.stop.toString())) {
            // The -f flag lets the removal succeed when no stat file exists yet.
            cmds.add("rm -f " + statefile.getAbsolutePath());
        }
        String cmd = "ORACLE_HOME=" + oh.getPath() + " " + oh.getPath() + "/bin/srvctl " + type + " home -o " + oh.getPath();
        // The node option is added only when the config graph's root vertex is a CRS cluster;
        // otherwise srvctl gets no -n.
        if (PatchPlanner.getInstance().getConfigGraph().getRootVertex() instanceof CRSCluster) {
            cmd += " -n " + host.getHostName();
        }
        if (type.equalsIgnoreCase(DBCommandActionType.stop.toString())) {
            //Applying Transactional Stop for RAC DB
            cmd += " -f";
            // Transactional stop applies only to homes whose type equals "rac" exactly. A version
            // starting with "11" gets the -t form, and any other version gets -stopoption. With no
            // version the stop still runs with -f alone.
            if (oh.getHomeType().equals("rac")) {
                String version = DBCommandUtils.getRACDBVersionForCurrentHome(oh);
                if (version != null) {
                    if (version.startsWith("11")) {
                        cmd += " -t TRANSACTIONAL";
                    } else {
                        cmd += " -stopoption TRANSACTIONAL";
                    }
                } else {
                    Logger.getLogger(AllRACOracleHomeLifeCycle.class.getName()).info("Unable to get the DB version, so not performing stop DB home in transactional mode");
                }
            }

        }
        // Stop and start point at the same path because it is derived only from the home. This
        // lets a start find the file written by the preceding stop.
        cmd += " -s " + statefile.getAbsolutePath();
        cmds.add(cmd);
        return cmds;
    }

    /**
     * Keeps the order of getShellCommands, so the stat file removal runs before srvctl within the
     * one step.
     */
    public ExecutionStep getExecutionStep(CommandContext ctx) {
        ExecutionStep executionStep = CommandUtils.getBasicExecutionStep(automationAction, ctx, null);
        for (String cmd : getShellCommands(ctx)) {
            executionStep.getCommand().add(new ExecutionStep.Command(cmd));
        }
        return executionStep;
    }

    List<String> processed = new ArrayList<String>();

    /**
     * Returns an empty list when shouldShutdownRACInstance rejects the current patching phase. The
     * cast expects the targets to be OracleHome instances, as getApplicableTargets supplies.
     */
    @Override
    public List<ExecutionStep> generateExecutionSteps(ConfigGraph g, List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        List<ExecutionStep> steps = new ArrayList<ExecutionStep>();
        CRSContextPopulator contextPopulator = new CRSContextPopulator();
        if (CommandUtils.shouldShutdownRACInstance(getPatchingPhase())) {
            for (OracleHome target : (List<OracleHome>) actsOnlyOnTargets) {
                CommandContext ctx = contextPopulator.populateContext(g, target, getHost());
                // For clone actions the context is switched to the clone. A clone whose path
                // equals its original's path gets no step, since srvctl would act on the same
                // directory.
                if (automationAction.isActsOnClone()) {
                    contextPopulator.fixCloneContext(ctx);
                    OracleHome oh = ctx.getFirstTarget(OracleHome.class);
                    if (oh.getOriginalOracleHome() != null && oh.getOriginalOracleHome().getPath().equals(oh.getPath()))
                        continue;
                }
                ExecutionStep step = getExecutionStep(ctx);
                // Under the DCLI strategy the step runs on the graph's local host instead of the
                // context's host.
                if (s.equals(Strategy.DCLI)) {
                    step.setHost(g.getLocalHost());
                }
                steps.add(step);
            }
        }
        return steps;
    }

    @Override
    protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
        return g.getTargets(OracleHome.class, automationAction.getStripe());
    }

    public static class Builder implements CommandBuilder<AllRACOracleHomeLifeCycle> {
        @Override
        public AllRACOracleHomeLifeCycle getCommand(ActionType action, Strategy strategy) {
            // Matching is on the exact, case-sensitive actsOn string; any other action gets null.
            if (action instanceof LifecycleAction && action.getActsOn() != null && action.getActsOn().equals("AllOracleHome")) {
                        AllRACOracleHomeLifeCycle lifecycle = new AllRACOracleHomeLifeCycle(action, action.getType(), strategy);
                        return lifecycle;
            }
            return null;
        }
    }
}
