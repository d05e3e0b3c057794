/*
 * Builds execution steps for a shell action run against RAC database targets, leaving RAC One Node
 * databases to the racone-specific command. Both constructors store the action's command list in
 * automationCommands. generateExecutionSteps filters the targets and then asks the inherited
 * getExecutionStep for a step on each remaining one. Builder creates the command only for actions
 * typed racDBshell.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.GenericShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.RACDBInstance;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class RACDBShellCommand extends GenericShellCommand {

  public RACDBShellCommand(CommandAction commandAction) {
    super(commandAction);
    // Here the commands come from the action itself; the other constructor takes them from the
    // caller.
    this.automationCommands = commandAction.getCommand();
  }

  public RACDBShellCommand(ActionType automationAction, List<Command> automationCommands) {
    super(automationAction, automationCommands);
    this.automationCommands = automationCommands;
  }

  @Override
  public List<ExecutionStep> generateExecutionSteps(ConfigGraph configGraph,
      List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
    List<ExecutionStep> executionSteps = new ArrayList<>();
    // Targets that are not a RACDBInstance pass straight through. A RACDBInstance is skipped only
    // when its database type is racone.
    for (AbstractBaseTarget target : actsOnlyOnTargets) {
      if (target instanceof RACDBInstance) {
        RACDBInstance dbInst = (RACDBInstance) target;
        if ("racone".equals(dbInst.getDbRAC().getDatabaseType())) {
          //ignore, as these are handled by racone-specific commands
          continue;
        }
      }
      ExecutionStep es = getExecutionStep(configGraph, target);
      // Null steps are dropped, so the result can be shorter than the target list. An empty target
      // list gives an empty result.
      if (es != null) {
        executionSteps.add(es);
      }
    }
    return executionSteps;
  }

  /**
   * Returns an instance of the command for the associated automation action.
   */
  public static class Builder implements CommandBuilder<RACDBShellCommand> {
    @Override
    public RACDBShellCommand getCommand(ActionType actionType, Strategy strategy) {
      // A null type is rejected before the comparison, so untyped actions return null.
      if (actionType instanceof CommandAction && actionType.getType() != null
          && actionType.getType().equals(DBCommandActionType.racDBshell.toString())) {
        RACDBShellCommand racDBcmd = new RACDBShellCommand((CommandAction) actionType);
        return racDBcmd;
      } else
        return null;
    }
  }
}
