/*
 * Builds srvctl start/stop commands for Oracle homes targeted by OracleHome lifecycle actions,
 * keeping a separate stat file per host under the home's cfgtoollogs/opatchautodb/statfile
 * directory. The Builder maps stopOnAllHost and startOnAllHost to the plain verbs stop and start.
 * The action itself keeps its original type, which getShellCommands checks to decide whether to
 * cover only the context's host or every host of the home. Stop creates the stat directory first,
 * and start removes it afterwards. generateExecutionSteps produces one step per home, holding the
 * lines for all chosen hosts.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.LifecycleAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Use srvctl to start/stop the Oracle Home in RAC clustered targets
 *
 *   The stat file is written by srvctl into a per-host directory, which is
 *   created before stop and deleted after start.
 *
 *   Command is&ltverb&gt home -o &ltoraclehome&gt -s &lt stat-file &gt
 */
public class OracleHomeLifecycle extends Command {
    /**
     * Already normalized to stop or start by the Builder for all-host actions; only these two
     * values trigger the extra mkdir, rm and stop options.
     */
    protected String type = DBCommandActionType.start.toString();
    protected Strategy s = Strategy.MANUAL;

    public OracleHomeLifecycle(ActionType automationAction, String type, Strategy strategy) {
        super(automationAction);
        this.type = type;
        this.s = strategy;
    }

    /**
     * Extends the home id with a clone marker and host name, so hosts never share a stat file. For
     * example, id "x:y" on a clone for host h1 gives "x_y_clone_h1"; a null host adds no suffix.
     */
    private static String getUUID(OracleHome oh, Host host) {
        boolean clone = false;
        if (oh.getOriginalOracleHome() != null) {
            oh = oh.getOriginalOracleHome();
            clone = true;
        }
        String id = oh.getUniqueId().replace(':', '_');
        if (clone) id += "_clone";
        if (null != host)
            id +=  "_" + host.getHostName();
        return id;
    }

    /**
     * The host set is chosen from the action's raw type, not from the normalized verb. Per-host
     * command lists are appended in host iteration order, which for the all-host case comes from a
     * HashSet and has no fixed order.
     */
    public List<String> getShellCommands(CommandContext ctx) {
        OracleHome oh = ctx.getTarget(OracleHome.class);
        List<Host> hostList = new ArrayList<Host>();
        if (automationAction.getType().equals(DBCommandActionType.stopOnAllHost.toString()) ||
                automationAction.getType().equals(DBCommandActionType.startOnAllHost.toString())) {
            hostList.addAll(getHostList(oh));
        } else {
            Host host = ctx.getTarget(Host.class);
            hostList.add(host);
        }
        List<String> cmds = new ArrayList<String>();
        Logger.getLogger(OracleHomeLifecycle.class.getName()).info("type: " + type);
        List<String> tempCmds = null;
        for (Host host : hostList) {
            tempCmds = getCommandForHost(oh, host);
            if (tempCmds != null && !tempCmds.isEmpty())
                cmds.addAll(tempCmds);
        }
        return cmds;
    }

    /**
     * For stop the lines are mkdir, then srvctl; for start they are srvctl, then rm -rf. The
     * directory uses host.getName(), while the id suffix and -n use getHostName(). For example,
     * home /u01/db and host h1 give /u01/db/cfgtoollogs/opatchautodb/statfile/h1/<id>.stat.
     */
    private List<String> getCommandForHost(OracleHome oh, Host host) {
        List<String> cmds = new ArrayList<String>();
        String uuid = getUUID(oh, host);
        String staFileLoc = oh.getPath() + File.separator + "cfgtoollogs" +
                            File.separator + "opatchautodb" + File.separator +
                            "statfile" + File.separator + host.getName();
        File statefile = new File(staFileLoc, uuid + ".stat");

        if (type.equalsIgnoreCase(DBCommandActionType.stop.toString())) {
            // The per-host directory must exist before srvctl writes the stat file into it; -p
            // also creates the intermediate directories and tolerates an existing one.
            cmds.add("mkdir -p " + staFileLoc);
        }

        String cmd = "ORACLE_HOME=" + oh.getPath() + " " + oh.getPath() +
                "/bin/srvctl " + type + " home -o " + oh.getPath();;
        // The node option is added only when the config graph's root vertex is a CRS cluster.
        if (PatchPlanner.getInstance().getConfigGraph().getRootVertex() instanceof CRSCluster) {
            cmd += " -n " + host.getHostName();
        }
        if (type.equalsIgnoreCase(DBCommandActionType.stop.toString())) {
            //Applying Transactional Stop for RAC
            cmd += " -f";
            // Only homes whose type equals "rac" exactly get a transactional stop. Versions
            // starting with "11" use -t, and all others use -stopoption; an unknown version falls
            // back to -f alone.
            if (oh.getHomeType().equals("rac")) {
                String version = DBCommandUtils.getRACDBVersionForCurrentHome(oh);
                if (version != null) {
                    if (version.startsWith("11")) {
                        cmd += " -t TRANSACTIONAL";
                    } else {
                        cmd += " -stopoption TRANSACTIONAL";
                    }
                } else {
                    Logger.getLogger(OracleHomeLifecycle.class.getName()).info("Unable to get the DB version, so not performing stop DB home in transactional mode");
                }
            }
        }

        cmd += " -s " + statefile.getAbsolutePath();
        cmds.add(cmd);
        // remove the stat file directory once the home is started
        if (type.equalsIgnoreCase(DBCommandActionType.start.toString())) {
            cmds.add("rm -rf " + staFileLoc);
        }
        return cmds;
    }

    /**
     * All hosts' lines for the home end up in a single step, in the order getShellCommands
     * produced them.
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
     * Returns nothing unless shouldShutdownRACInstance accepts the patching phase. A clone whose
     * path matches its original is skipped, and DCLI pins each step to the graph's local host.
     */
    @Override
    public List<ExecutionStep> generateExecutionSteps(ConfigGraph g, List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        List<ExecutionStep> steps = new ArrayList<ExecutionStep>();
        CRSContextPopulator contextPopulator = new CRSContextPopulator();
        if (CommandUtils.shouldShutdownRACInstance(getPatchingPhase())) {
            for (OracleHome target : (List<OracleHome>) actsOnlyOnTargets) {
                CommandContext ctx = contextPopulator.populateContext(g, target, getHost());
                if (automationAction.isActsOnClone()) {
                    contextPopulator.fixCloneContext(ctx);
                    OracleHome oh = ctx.getFirstTarget(OracleHome.class);
                    if (oh.getOriginalOracleHome() != null && oh.getOriginalOracleHome().getPath().equals(oh.getPath()))
                        continue;
                }
                ExecutionStep step = getExecutionStep(ctx);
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
    
    /**
     * Reads the planner's global config graph rather than a graph passed in. It collects the hosts
     * of every home on the action's stripe whose path string equals this home's. The Set keeps a
     * host that several such homes share only once.
     */
    private Set<Host> getHostList(OracleHome oh) {
        Set<Host> hostList = new HashSet<Host>();
        ConfigGraph graph = PatchPlanner.getInstance().getConfigGraph(); 
        List<OracleHome> targets = graph.getTargets(OracleHome.class, automationAction.getStripe());
        for (OracleHome home : targets) {
            if (home.getPath().equals(oh.getPath()))
                hostList.addAll(home.getHosts());
        }
        return hostList;
    }

    public static class Builder implements CommandBuilder<OracleHomeLifecycle> {
        @Override
        public OracleHomeLifecycle getCommand(ActionType action, Strategy strategy) {
            // All-host types are rewritten to the plain verbs here, while the action passed along
            // keeps its original type for host selection.
            if (action instanceof LifecycleAction && action.getActsOn() != null && action.getActsOn().equals("OracleHome")) {
                String type = action.getType();
                if (type.equals(DBCommandActionType.stopOnAllHost.toString())) {
                    type = DBCommandActionType.stop.toString();
                } else if (type.equals(DBCommandActionType.startOnAllHost.toString())) {
                    type = DBCommandActionType.start.toString();
                }
                OracleHomeLifecycle lifecycle = new OracleHomeLifecycle(action, type, strategy);
                return lifecycle;
            }
            return null;
        }
    }
}
