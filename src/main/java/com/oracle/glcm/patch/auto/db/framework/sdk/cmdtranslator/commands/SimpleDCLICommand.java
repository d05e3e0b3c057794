/*
 * Wraps a SimpleShellCommand so that its shell lines run through a DCLI prefix across every host
 * in the configuration graph. Target selection and applicability are delegated to the wrapped
 * command and its action. Steps are only built for targets whose first connected host is the
 * graph's local host, or that have no host at all. The nested Builder decorates another builder:
 * it wraps only when the strategy is DCLI, and otherwise passes the shell command, or null,
 * through unchanged.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.SystemModelUtils;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class SimpleDCLICommand extends Command{
    SimpleShellCommand command;
    public SimpleDCLICommand(SimpleShellCommand command){
        super(command.getAutomationAction());
        this.command = command;
    }

    // only the first connected host is checked; targets without a host pass
    static boolean passDCLIHostFilter(ConfigGraph configGraph, AbstractBaseTarget v){
        // The host match uses reference equality with the graph's local host object, not equals.
        Iterator iterator = configGraph.getConnectedTargets(v, Host.class).iterator();
        if(iterator.hasNext()){
            Host x = (Host) iterator.next();
            return (x==configGraph.getLocalHost());
        }
        return true;
    }

    ExecutionStep getExecutionStep(ConfigGraph g, AbstractBaseTarget t) {
        // The returned step is the same object the wrapped command keeps in its executionStep
        // field, so the prefix rewrite below is also visible through that command.
        ExecutionStep step = command.getExecutionStep(g,t);
        if(step==null)
            return null;
        for(ExecutionStep.Command c: step.getCommand()) {
            // Every command value is rewritten in place with a prefix built from all Host targets
            // of the graph and the step's user.
            c.setValue(
                    CommandUtils.dcliPrefix(
                            c.getValue(), g.getTargets(Host.class), step.getUser().getValue()
                    )
            );
        }
        return step;
    }
    @Override public boolean isCommandApplicableForPatchesInContext() {
        return command.isCommandApplicableForPatchesInContext();
    }

    @Override protected List<ExecutionStep> generateExecutionSteps(ConfigGraph g, List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        List<ExecutionStep> executionSteps = new ArrayList<ExecutionStep>();
        for (AbstractBaseTarget v : actsOnlyOnTargets) {
            if(!passDCLIHostFilter(g,v)) continue;

            ExecutionStep es = getExecutionStep(g, v);
            if (es != null)
                executionSteps.add(es);
        }
        return executionSteps;
    }

    /**
     * Uses the wrapped command's action type and stripe, so this wrapper selects the same targets
     * the plain shell command would.
     */
    @Override protected List<? extends AbstractBaseTarget> getApplicableTargets( ConfigGraph g){
        Class<? extends AbstractBaseTarget> type = SystemModelUtils.getClassForType(command.getAutomationAction().getActsOn());
        return g.getTargets(type,command.getAutomationAction().getStripe());
    }


    public static class Builder implements CommandBuilder<Command>{
        CommandBuilder<? extends SimpleShellCommand> commandBuilder;
        public Builder(CommandBuilder<? extends SimpleShellCommand> commandBuilder){
            this.commandBuilder=commandBuilder;
        }
        @Override public Command getCommand(ActionType action, Strategy strategy) {
            SimpleShellCommand shellCommand = commandBuilder.getCommand(action, strategy);
            // A null shell command is returned as null whatever the strategy.
            if(shellCommand!=null && strategy.equals(Strategy.DCLI))
                return new SimpleDCLICommand(shellCommand);
            return shellCommand;
        }
    }

}
