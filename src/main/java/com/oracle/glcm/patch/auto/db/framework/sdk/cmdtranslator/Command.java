package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator;

import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;

/**
 * Command represents the smallest granularity of an execution. Commmand is
 * abstract representation of an execution step. Instances of this class are
 * produced from the input of Pre-requisite, Configuration Compare, Do, Undo
 * automation actions and targets matched from the ConfigGraph (discovered
 * system).
 *
 *
 */
public abstract class Command {

    /**
     * The logger is named after Command, not the runtime subclass, so all commands log under one
     * name.
     */
    private final Logger logger = Logger.getLogger(Command.class.getName());

    /**
     * AutomationAction instance that would be used to create the Command
     * instance.
     */
    protected ActionType automationAction;
    /**
     * CommandFactory.getCommand sets this right after a builder returns; a Command created any
     * other way keeps it null.
     */
    private PatchingPhase patchingPhase;

    /**
     * Only the per-host getExecutionSteps overload assigns this, so getHost() is null until that
     * overload has run.
     */
    private Host host;

    public Command(ActionType automationAction) {
        this.automationAction = automationAction;
    }

    /**
     * Provide the ExecutionSteps
     *
     * @param g the input ConfigGraph
     * @return list of ExecutionStep
     *
     */
    public List<ExecutionStep> getExecutionSteps(ConfigGraph g) {
        // The mode and patch-applicability checks run before getApplicableTargets, so a command
        // filtered out here never queries the graph.
        ExecutionMode exeMode = PatchPlanner.getInstance().getOPlanEnv().getExecutionMode();
        // should execute
        if (!shouldIncludeStepInExecutionMode(exeMode)) {
            logger.fine("Command " + getClass().getName() + " will not be included in execution mode" + exeMode.toString());
            return Collections.emptyList();
        }
        if (!isCommandApplicableForPatchesInContext()) {
            logger.fine("Command " + getClass().getName() + " is not going to produce any patching steps"
                    + " for the given set of patches, hence skipping.");
            return Collections.emptyList();
        }
        // process
        List<? extends AbstractBaseTarget> abts = getApplicableTargets(g);

        List<AbstractBaseTarget> actsOnOnly = new ArrayList<AbstractBaseTarget>();
        // Every target's outcome is written to the shared status map keyed by Oracle home path. A
        // later command that evaluates the same home overwrites the earlier status.
        for (AbstractBaseTarget abt : abts) {
            //If the cookie for the target indicates that it should not be included, do not include it
            if (!includeTargetForPatching(g, abt)) {
                logger.log(Level.CONFIG, "Skipping generating execution step: " + automationAction + " for:" + abt + " as SkipTargetCookie has been set.");
                updatePatchingStatusOfOracleHome(abt, "skipped");
                continue;
            }
            //If the version of the target does not match and pathing is not required for this target, do not
            //generate any patching steps
            if (!includeTargetByVersion(g, abt, exeMode)) {
                logger.log(Level.CONFIG, "Skipping generating execution step: " + automationAction + " for:" + abt + " as its version does not match.");
                updatePatchingStatusOfOracleHome(abt, "skipped");
                continue;
            }
            logger.log(Level.FINE, "Generating execution step: " + automationAction + " for:" + abt);
            updatePatchingStatusOfOracleHome(abt, "patched");
            //we add targets only if there are no conditionals.
            actsOnOnly.add(abt);
        }

        // When every target is filtered out, this returns early, so generateExecutionSteps is
        // never called with an empty list.
        if (actsOnOnly.size() == 0) {
            logger.log(Level.FINE, "There are no targets to act on for step: "
                    + automationAction + " hence returning emoty ExecutionSteps.");
            return Collections.emptyList();
        }
        logger.log(Level.FINE, "Going to act only on the targets:" + actsOnOnly + " for step: "
                + automationAction + " Some-targets-skipped(?)=" + (abts.size() != actsOnOnly.size()));

        return generateExecutionSteps(g, actsOnOnly);
    }

    /**
     * Generate ExecutionSteps for each host seperately with the host the
     * command is being generated as one of the arguments.
     *
     * @param targetList List of AbstractBaseTarget
     * @param g the input ConfigGraph
     * @param host the host target to generate commands on
     * @return list of ExecutionStep
     *
     */
    public List<ExecutionStep> getExecutionSteps(List<AbstractBaseTarget> targetList, ConfigGraph g, Host host) {

        //set host
        this.host = host;

        //get executionmode
        ExecutionMode exeMode = PatchPlanner.getInstance().getOPlanEnv().getExecutionMode();

        // should execute
        if (!shouldIncludeStepInExecutionMode(exeMode)) {
            // The host is assigned before any early return, so getHost() reflects the latest call
            // even when no steps are produced.
            logger.fine("Command " + getClass().getName() + " will not be included in execution mode" + exeMode.toString());
            return Collections.emptyList();
        }
        if (!isCommandApplicableForPatchesInContext()) {
            logger.fine("Command " + getClass().getName() + " is not going to produce any patching steps"
                    + " for the given set of patches, hence skipping.");
            return Collections.emptyList();
        }
 
        // Unlike the graph overload, the caller supplies the targets and getApplicableTargets is
        // not consulted. Skips here log at INFO instead of CONFIG.
        List<AbstractBaseTarget> actsOnOnly = new ArrayList<AbstractBaseTarget>();
        for (AbstractBaseTarget abt : targetList) {

            //If the cookie for the target indicates that it should not be included, do not include it
            if (!includeTargetForPatching(g, abt)) {
                logger.log(Level.INFO, "Skipping generating execution step: " + automationAction + " for:" + abt + " as SkipTargetCookie has been set.");
                updatePatchingStatusOfOracleHome(abt, "skipped");
                continue;
            }
            //If the version of the target does not match and pathing is not required for this target, do not
            //generate any patching steps  
            if (!includeTargetByVersion(g, abt, exeMode)) {
                logger.log(Level.INFO, "Skipping generating execution step: " + automationAction + " for:" + abt + " as its version does not match.");
                updatePatchingStatusOfOracleHome(abt, "skipped");
                continue;
            }
            logger.log(Level.FINE, "Generating execution step: " + automationAction + " for:" + abt);
            updatePatchingStatusOfOracleHome(abt, "patched");
            //we add targets only if there no conditionals.
            actsOnOnly.add(abt);
        }

        if (actsOnOnly.size() == 0) {
            logger.log(Level.FINE, "There are no targets to act on for step: "
                    + automationAction + " hence returning emoty ExecutionSteps.");
            return Collections.emptyList();
        }

        // Subclasses can read getHost() here because it was set at entry.
        return generateExecutionSteps(g, actsOnOnly);
    }

    public Host getHost() {
        return host;
    }

    /**
     * Only OracleHome targets are recorded; other target types leave the map untouched.
     */
    private void updatePatchingStatusOfOracleHome(AbstractBaseTarget abt, String status) {
        if (abt instanceof OracleHome) {
            String path = ((OracleHome) abt).getPath();
            PatchPlanner.getInstance().getOPlanEnv().getPatchingStatusOfOracleHome().put(path, status);
        }
    }

    /**
     * By default a step is included in every execution mode.
     */
    public boolean shouldIncludeStepInExecutionMode(ExecutionMode executionMode) {
        return true;
    }

    // subclasses may override to return false as applicable based on the patch in context.
    public boolean isCommandApplicableForPatchesInContext() {
        return true;
    }

    /**
     * Generate the atomic execution step for the provided list of targets.
     *
     * @param g input configGraph
     * @param abts List of AbstractBaseTarget
     * @return list of ExecutionStep
     */
    protected abstract List<ExecutionStep> generateExecutionSteps(
            ConfigGraph g, List<? extends AbstractBaseTarget> abts);

    /**
     * Fetch the list of targets that this comamnd is appicable to.
     *
     * @param g ConfigGraph
     * @return List of AbstractBaseTarget
     */
    protected abstract List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g);

    public ActionType getAutomationAction() {
        return automationAction;
    }

    /**
     * This method is read only, returns a boolean. On receiving this true from
     * "getExecutionSteps", other methods are invoked to generate the
     * ExecutionSteps.
     *
     * @param g The ConfigGraph to which this command is being applied.
     * @param abt The target on which the command is being applied.
     * @return True if this target should be considered for automation
     * processing and False if it should be skipped.
     */
    protected final boolean includeTargetForPatching(ConfigGraph g, AbstractBaseTarget abt) {
        // The decision order is as follows. If selective patching is off, or the step is tagged
        // do_not_skip, the target is included. If the target has a skip cookie and the step has no
        // while-patching condition, it is excluded. If it has no cookie and no condition, it is
        // included. In every other case the factory decides.
        if (!PatchPlanner.getInstance().getOPlanEnv().selectivePatchingEnabled()) {
            logger.log(Level.FINER, "Selective patching property disabled, hence always returning true.");
            return true;
        }
        if (isDoNotSkipTagSet()) {
            logger.log(Level.FINER,
                    "do_not_skip tag is set on step: " + automationAction + ", hence always executing this step.");
            return true;
        }
        if (CommandUtils.isSkipTargetCookieSet(this, abt)) {
            if (automationAction.getWhilePatching() == null) {
                logger.log(Level.FINER, "SkipTargetCookie is set on target :" + abt
                        + " and while-patching condition is empty for step: " + automationAction + " . "
                        + "Hence do not generate execution step for this target.");
                return false;
            }
            // A cookie-marked target can still be kept if the while-patching condition finds
            // dependants that are not skipped.
            return PatchPlanner.getInstance().getCommandFactory().decideBasedOnWhilePatchingTargetAttribute(this, g, abt);
        } else {
            if (automationAction.getWhilePatching() == null) {
                logger.log(Level.FINER, "SkipTargetCookie is NOT set on target :" + abt
                        + " and while-patching condition is empty for step: " + automationAction + " . "
                        + "Hence generate execution step for this target.");
                return true;
            }
        }
        logger.log(Level.FINER, "SkipTargetCookie is NOT set on target :" + abt
                + " and while-patching condition is set for step: " + automationAction + " . "
                + "Hence going to decide based on the WhilePatchingAttribute.");
        // This is reached only when there is no cookie and while-patching is set, and it uses the
        // same rule as the cookie case.
        return PatchPlanner.getInstance().getCommandFactory().decideBasedOnWhilePatchingTargetAttribute(this, g, abt);
    }

    protected void setPatchingPhase(PatchingPhase patchingPhase) {
        this.patchingPhase = patchingPhase;
    }

    protected PatchingPhase getPatchingPhase() {
        return this.patchingPhase;
    }

    private boolean isDoNotSkipTagSet() {
        // Comparing with the literal first means a null tag yields false rather than throwing.
        if ("do_not_skip".equals(automationAction.getTag())) {
            return true;
        }
        return false;
    }

    /**
     * With the base CommandFactory this is always true; subclasses of either class can narrow it.
     */
    protected boolean includeTargetByVersion(ConfigGraph g, AbstractBaseTarget abt, ExecutionMode exeMode) {
        return PatchPlanner.getInstance().getCommandFactory().includeTargetByVersion(g, abt, exeMode);
    }
}
