/*
 * Turns an automation action into a Command by asking each registered builder in order and taking
 * the first non-null result, then setting the patching phase on that command. The builder order
 * set in the constructor is therefore the matching priority. The factory also answers two
 * questions that Command.includeTargetForPatching and Command.includeTargetByVersion pass to it.
 * The first is whether a target passes by version, which is always yes unless a subclass overrides
 * it. The second is whether a target still needs the step because some connected target of the
 * while-patching type is not skipped.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator;

import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.ConfigCompare;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.ConfigureOCM;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.CopyHome;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.CopyPatch;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.GenericDosCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.GenericShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.ManualActionCommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.OPatchLsinventoryCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.OPatchLsinventoryGrepCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleDCLICommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanInternalException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.SystemModelUtils;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * CommandFactory is the Factory class responsible for producing an applicable
 * Command for a particular AutomationAction type. Implements the matching
 * between the Command and the AutomationAction through a list of registered
 * CommandBuilders.
 *
 */
public class CommandFactory {

    private Logger logger = Logger.getLogger(CommandFactory.class.getName());

    /**
     * Raw-typed builder list, queried in insertion order; it is protected, so subclasses can reach
     * it.
     */
    protected List<CommandBuilder> constructables;

    public CommandFactory() {
        constructables = new ArrayList();
        constructables.add(new ConfigCompare.Builder());
        constructables.add(new ConfigureOCM.Builder());
        constructables.add(new CopyPatch.Builder());

        // Each of these five inner builders is passed to a SimpleDCLICommand.Builder, so
        // getCommand queries the wrapper rather than the inner builder.
        constructables.add(
                new SimpleDCLICommand.Builder(new CopyHome.Builder()));
        constructables.add(
                new SimpleDCLICommand.Builder(new ManualActionCommandBuilder()));
        constructables.add(
                new SimpleDCLICommand.Builder(new OPatchLsinventoryCommand.Builder()));
        constructables.add(
                new SimpleDCLICommand.Builder(new OPatchLsinventoryGrepCommand.Builder()));
        constructables.add(
                new SimpleDCLICommand.Builder(new GenericShellCommand.Builder()));
        // Last of the nine entries, so it is asked only after all eight builders above return
        // null.
        constructables.add(new GenericDosCommand.Builder());
    }

    /**
     * Provide the Command Instance corresponding to the AutomationAction and
     * appropriate Strategy.
     *
     * @param action ActionType reference for which the Command instance need
     * to be generated.
     * @param s Strategy being used in the step.
     * @param automationPhase patching phase set on the produced Command
     *
     * @return the Command produced by the first matching builder
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Command getCommand(ActionType action, Strategy s,
            PatchingPhase automationPhase) {
        logger.log(Level.FINEST, "Choosing command for " + action.getClass().getName());
        // The first non-null command wins; if ConfigCompare.Builder and a later builder both
        // accepted the same action, the ConfigCompare command would be returned.
        for (CommandBuilder ac : constructables) {
            Command ret = ac.getCommand(action, s);
            if (ret != null) {
                // The phase is set only on the returned command, after it is built, because
                // CommandBuilder.getCommand takes no phase argument.
                ret.setPatchingPhase(automationPhase);
                return ret;
            }
        }
        // Reached when every builder returns null; the message carries the action's class and type
        // value, and the unchecked exception propagates to the caller.
        throw new PatchPlanInternalException("Unsupported Action Type:"
                + action.getClass().getName() + " subtype:" + action.getType()
        );
    }

    /**
     * This default accepts every target in every mode; Command.includeTargetByVersion forwards
     * here, so a factory subclass that overrides it changes version filtering for all commands.
     */
    public boolean includeTargetByVersion(ConfigGraph g, AbstractBaseTarget abt, ExecutionMode exeMode) {
        return true;
    }

    /**
     * Called from Command.includeTargetForPatching only when the action has a while-patching
     * value, whether or not the target carries a SkipTargetCookie.
     */
    protected boolean decideBasedOnWhilePatchingTargetAttribute(Command command, ConfigGraph g, AbstractBaseTarget abt) {
        // Maps the action's while-patching value to a target class, which filters the connected
        // targets examined below.
        Class<? extends AbstractBaseTarget> type = SystemModelUtils.getClassForType(command.getAutomationAction().getWhilePatching());
        // An Oracle home is kept if any of its installed components has connected targets of that
        // type that the helper treats as not skipped.
        if (abt instanceof OracleHome) { // Also need to check the children of the Oracle home.
            OracleHome oh = (OracleHome) abt;
            logger.log(Level.FINER, "SkipTargetCookie is set on OracleHome target :" + abt
                    + " and while-patching condition(" + command.getAutomationAction().getWhilePatching() + ") is set for step: " + command.getAutomationAction()
                    + " . Going to check all the targets running from OracleHome: " + oh.getInstalledSWComponents());

            // Returns on the first component that qualifies; with three components where only the
            // second qualifies, the third is never checked.
            for (AbstractBaseTarget dep : oh.getInstalledSWComponents()) {
                if (CommandUtils.shouldIncludeTargetCosDependantsNotSkipped(command, g, abt,
                        g.getConnectedTargets(dep, type))) {
                    return true;
                }
            }
            logger.log(Level.FINER, "All the targets running from this OracleHome is being skipped as well. "
                    + "Hence do not generate execution step for this target. ");
            // Also reached when the home has no installed components, so such a home is skipped.
            return false;
        } else {
            // Any other target is judged directly on its own connected targets of the
            // while-patching type.
            return CommandUtils.shouldIncludeTargetCosDependantsNotSkipped(command, g, abt,
                    g.getConnectedTargets(abt, type));
        }
    }
}
