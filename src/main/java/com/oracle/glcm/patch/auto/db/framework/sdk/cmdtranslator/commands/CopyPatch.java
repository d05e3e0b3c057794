/*
 * Creates the steps that place every patch package from the planner's patches bag onto the hosts
 * of an Oracle home configuration. The Builder picks DcliCommand under the DCLI strategy and plain
 * CopyPatch otherwise. CopyPatch gives the first target a step with no copy commands, and gives
 * each further target a step that creates each patch's parent directory and pulls the patch from
 * the graph's local host with scp. DcliCommand instead builds one step for the first target that
 * runs a dcli mkdir and a dcli copy per patch across all non-local hosts. Both use the static
 * helpers here.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.patchmodel.PatchPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class CopyPatch extends Command {

    public CopyPatch(ActionType automationAction) {
        super(automationAction);
    }

    /**
     * Creates the parent rather than the patch path itself, so scp -r can create the patch
     * directory. For example, /stage/p1 gives 'mkdir -p /stage'.
     */
    static String getMkdirCmd(File file) {
        return "mkdir -p " + file.getParentFile().getAbsolutePath();
    }

    /**
     * Runs on the target and pulls from the local host to the identical path. For example, host
     * hostA and /stage/p1 give 'scp -r hostA:/stage/p1 /stage/p1'.
     */
    static String getScpCmd(Host localhost, File file) {
        return "scp -r " + localhost.getHostName() + ":" + file.getAbsolutePath() + " " + file.getAbsolutePath();
    }

    public static List<Host> getRemoteHosts(ConfigGraph g) {
        final Host localhost = g.getLocalHost();
        // Copied into a new list, so removing the local host leaves the graph's own list
        // untouched.
        List<Host> hosts = new ArrayList<Host>(g.getTargets(Host.class));
        hosts.remove(localhost);

        return hosts;
    }

    public static class Builder implements CommandBuilder {
        @Override
        public Command getCommand(ActionType a, Strategy s) {
            if (a instanceof CommandAction
                    && a.getType().equals(CommandActionType.CopyPatch.toString())
                    ) {

                // The DCLI strategy copies to all remote hosts from one step; any other strategy
                // gets per-target scp steps.
                if (s.equals(Strategy.DCLI))
                    return new DcliCommand(a);
                else
                    return new CopyPatch(a);
            }
            return null;
        }
    }

    public static class DcliCommand extends Command {
        public DcliCommand(ActionType automationAction) {
            super(automationAction);
        }

        @Override
        public List<ExecutionStep> generateExecutionSteps(ConfigGraph g,
                                                          List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
            List<ExecutionStep> steps = new ArrayList<>();
            List<PatchPackage> patchFiles = PatchPlanner.getInstance().getOPlanEnv()
                    .getPatchesBag().getBagContents();
            List<OracleHome> targets = (List<OracleHome>) actsOnlyOnTargets;
            // Only the first target's context and user are used. The copies go to every host
            // except the local one, not only to the hosts of the targets.
            ExecutionStep step = CommandUtils.getStepWithContext(automationAction, g, targets.get(0), getHost());
            String user = step.getUser().getValue();
            List<Host> hosts = CopyPatch.getRemoteHosts(g);
            // For each patch, the mkdir on the remote hosts must come before the dcli copy into
            // that directory.
            for (PatchPackage patch : patchFiles) {
                File location = new File(patch.getPatchLocation());

                step.getCommand().add(new ExecutionStep.Command(
                        CommandUtils.dcliPrefix(CopyPatch.getMkdirCmd(location), hosts, user)));
                step.getCommand().add(new ExecutionStep.Command(
                        CommandUtils.dcliCopy(location, location, hosts, user, true)));
            }
            steps.add(step);
            return steps;
        }


        @Override
        protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
            return g.getTargets(OracleHome.class, automationAction.getStripe());
        }
    }


    public void addRemoteCommand(ExecutionStep step, ConfigGraph g, File file) {
        step.getCommand().add(new ExecutionStep.Command(getMkdirCmd(file)));
        step.getCommand().add(new ExecutionStep.Command(getScpCmd(g.getLocalHost(), file)));
    }


    @Override
    public List<ExecutionStep> generateExecutionSteps(ConfigGraph g,
                                                      List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        List<ExecutionStep> steps = new ArrayList<>();
        List<PatchPackage> patchFiles = PatchPlanner.getInstance().getOPlanEnv()
                .getPatchesBag().getBagContents();

        List<OracleHome> targets = (List<OracleHome>) actsOnlyOnTargets;
        // The first target's step carries context only and gets no copy commands.
        ExecutionStep firstStep = CommandUtils.getStepWithContext(automationAction, g, targets.get(0), getHost());
        steps.add(firstStep);

        // the remaining targets copy the patches over from the local host
        for (OracleHome target : targets.subList(1, targets.size())) {
            ExecutionStep step = CommandUtils.getStepWithContext(automationAction, g, target, getHost());
            // One mkdir and one scp per patch, in bag order.
            for (PatchPackage pp : patchFiles) {
                File location = new File(pp.getPatchLocation());
                addRemoteCommand(step, g, location);
            }
            steps.add(step);
        }
        return steps;
    }

    @Override
    public boolean shouldIncludeStepInExecutionMode(ExecutionMode executionMode) {
        // Only EM mode drops this step; every other mode keeps it.
        if (ExecutionMode.EM.equals(executionMode)) {
            return false;
        }
        return true;
    }


    @Override
    protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
        return g.getTargets(OracleHome.class, automationAction.getStripe());
    }

    @Override
    protected boolean includeTargetByVersion(ConfigGraph g, AbstractBaseTarget abt, ExecutionMode exeMode) {
        // Every target is kept, whatever its version.
        return true;
    }
}
