/*
 * Base for commands that emit DOS-typed lines: subclasses supply the strings through
 * getDosCommands, and the final getExecutionStep turns them into one ExecutionStep per target.
 * Unlike the shell base class, the basic step is created before the subclass is asked for
 * commands, so a null list still yields a step, just with no commands. Each call overwrites the
 * shared executionStep field, so the instance holds the step of the most recent target.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.intg.PatchPlanIntgFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.SystemModelUtils;

import dbmodel.common.AbstractBaseTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;

public abstract class SimpleDosCommand extends Command {
    private final Logger logger = Logger.getLogger(SimpleDosCommand.class.getName());
    ExecutionStep executionStep;

    public SimpleDosCommand(ActionType originalAutomationAction) {
        super(originalAutomationAction);
    }

    public abstract List<String> getDosCommands(CommandContext context);

    @Override public List<ExecutionStep> generateExecutionSteps(ConfigGraph configGraph, List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        List<ExecutionStep> executionSteps = new ArrayList<ExecutionStep>();
        for (AbstractBaseTarget v : actsOnlyOnTargets) {
            ExecutionStep es = getExecutionStep(configGraph, v);
            if (es != null)
                executionSteps.add(es);
        }
        return executionSteps;
    }

    public final ExecutionStep getExecutionStep(ConfigGraph g, AbstractBaseTarget t) {
        PatchPlanIntgFactory oplanIntgFactory = PatchPlanner.getInstance().getOPlanIntgFactory();
        CommandContext context = oplanIntgFactory.getContextPopulator().populateContext(g, t, getHost());
        // For clone actions the context is corrected before the step is built, so both the step
        // and the commands see the fixed context.
        if(automationAction.isActsOnClone()){
            oplanIntgFactory.getContextPopulator().fixCloneContext(context);
        }
        executionStep = CommandUtils.getBasicExecutionStep(automationAction, context, getAutomationAction());

        List<String> cmds = getDosCommands(context);
        if(cmds != null){
            for(String cmd : cmds){
                // Each string becomes its own command tagged DOS, in list order.
                executionStep.getCommand().add(new ExecutionStep.Command(cmd, ExecutionStep.Command.CommandType.DOS));
            }
        }

        return executionStep;

    }

    /**
     * Targets are those of the action's acts-on type within the action's stripe.
     */
    @Override protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
        Class<? extends AbstractBaseTarget> type = SystemModelUtils.getClassForType(automationAction.getActsOn());
        return g.getTargets(type, automationAction.getStripe());
    }
}
