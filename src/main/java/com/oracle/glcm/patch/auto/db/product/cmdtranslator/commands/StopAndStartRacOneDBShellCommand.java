/*
 * Shell command whose steps skip plain RAC databases while keeping RAC databases of other types
 * and every non-RAC target. generateExecutionSteps filters the targets, then passes each remaining
 * one to the inherited getExecutionStep and collects the non-null results. The nested Builder
 * creates the command only for the StopAndStartRacOneDBshell action type.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.GenericShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.RACDatabase;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class StopAndStartRacOneDBShellCommand extends GenericShellCommand {

    public StopAndStartRacOneDBShellCommand(CommandAction commandAction) {
        super(commandAction);
        // The inherited command list is set again from the action after super runs, so the later
        // generation uses the action's own commands.
        this.automationCommands = commandAction.getCommand();
    }

    public StopAndStartRacOneDBShellCommand(ActionType automationAction, List<Command> automationCommands) {
        super(automationAction, automationCommands);
        this.automationCommands = automationCommands;
    }

    /**
     * Steps keep the order of actsOnlyOnTargets, and null results from getExecutionStep are left
     * out.
     */
    @Override
    public List<ExecutionStep> generateExecutionSteps(ConfigGraph configGraph, List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        List<ExecutionStep> executionSteps = new ArrayList<ExecutionStep>();

        // Generate an execution step for every target
        for (AbstractBaseTarget target : actsOnlyOnTargets) {
            // RAC one DB qualifies this ACTION
            if (target instanceof RACDatabase) {
                RACDatabase racDB = (RACDatabase) target;
                // skip the rac db whose type is unknown or rac.
                if (racDB.getDatabaseType() == null) {
                    continue;
                }

                // The match is exact and case-sensitive, so any other type text, such as "RAC" or
                // a RAC One type, passes through to step generation.
                if ("rac".equals(racDB.getDatabaseType())) {
                    continue;
                }
            }

            ExecutionStep executionStep = getExecutionStep(configGraph, target);
            if (executionStep != null) {
                executionSteps.add(executionStep);
            }
        }

        return executionSteps;
    }

    public static class Builder implements CommandBuilder<StopAndStartRacOneDBShellCommand> {

        public Builder() {}

        @Override
        public StopAndStartRacOneDBShellCommand getCommand(ActionType action, Strategy strategy) {

            // The null check on the type guards the equals call; any other action yields null.
            if (action instanceof CommandAction && (action.getType() != null)
                    && action.getType().equals(DBCommandActionType.StopAndStartRacOneDBshell.toString())) {
                StopAndStartRacOneDBShellCommand racOneDBcmd = new StopAndStartRacOneDBShellCommand((CommandAction) action);
                return racOneDBcmd;
            }
            return null;
        }
    }
}
