/*
 * Generates shell commands and execution steps for RAC One Node databases, replacing host
 * placeholders in command parameters with real host names. getShellCommands must run first. It
 * stores the context's primary target as activeInstance, which getCmdString reads through
 * updateRACOneShellCommand and getRelocationHost. Each call to getShellCommands overwrites that
 * field. generateExecutionSteps keeps running RAC One instances and any target that is not a
 * RACDBInstance.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.GenericShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.RACDBInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class RACOneDBShellCommand extends GenericShellCommand {

  /**
   * These select a branch in getRelocationHost; they are not the placeholder tokens.
   */
  private static final int OLD_HOST = 1;
  private static final int NEW_HOST = 2;
  /**
   * Parameter values that are replaced with host names when they match exactly, case included.
   */
  private static final String oldHostName = "oldHostname";
  private static final String newHostName = "newHostname";

  private static Logger logger = Logger.getLogger(RACOneDBShellCommand.class.getName());
  /**
   * Set by getShellCommands; getCmdString relies on it whenever a parameter is a host placeholder.
   */
  private RACDBInstance activeInstance = null;

  public RACOneDBShellCommand(CommandAction commandAction) {
    super(commandAction);
    this.automationCommands = commandAction.getCommand();
  }

  public RACOneDBShellCommand(ActionType automationAction, List<Command> automationCommands) {
    super(automationAction, automationCommands);
    this.automationCommands = automationCommands;
  }

  /**
   * Builds one shell line: an export for each environment variable, a cd when a working directory
   * is set, then the source and each resolved parameter. Example: ORACLE_SID=db1, directory /u01,
   * source srvctl, and parameters relocate and newHostname, with another instance on node2, give
   * "export ORACLE_SID=db1; cd /u01; srvctl relocate node2".
   */
  String getCmdString(Command c) {
    StringBuilder str = new StringBuilder();

    for (Command.EnvVar e : c.getEnvVar()) {
      str.append("export " + e.getName() + "=" + e.getValue() +
                                     "; ");
    }
    if (c.getCurrentWorkingDir() != null) {
      str.append("cd " + c.getCurrentWorkingDir() + "; ");
    }

    Logger.getLogger(RACOneDBShellCommand.class.getName()).info("getSource(c): "+ getSource(c));
    str.append(getSource(c));

    for (String arg : c.getParameter()) {
      arg = updateRACOneShellCommand(arg);
      // A placeholder that resolves to no host is left out of the command instead of being
      // appended.
      if (arg == null) {
        continue;
      }
      str.append(" ").append(arg.trim());
    }
    return str.toString();
  }

  /**
   * oldHostname becomes the active instance's host and newHostname becomes another instance's
   * host; other parameters are returned unchanged.
   */
  private String updateRACOneShellCommand(String cmd) {
    Logger.getLogger(RACOneDBShellCommand.class.getName()).info("cmd: "+ cmd);
    if (cmd.equals(oldHostName)) {
      cmd = getRelocationHost(OLD_HOST);
    } else if (cmd.equals(newHostName)) {
      cmd = getRelocationHost(NEW_HOST);
    }
    logger.info("cmd: " + cmd);
    return cmd;
  }

  private String getRelocationHost(int hostType) {
    String hostName = null;
    switch (hostType) {
      case OLD_HOST: {
        hostName = activeInstance.getHost().getHostName();
        break;
      }
      // Picks the first instance in the database's list that is not the same object as
      // activeInstance. With a single instance none is found and null is returned.
      case NEW_HOST: {
        // first instance other than the active one
        List<RACDBInstance> dbInst = activeInstance.getDbRAC().getDbInstances();
        RACDBInstance inst;
        for (Iterator iterator = dbInst.iterator(); iterator.hasNext();
                ) {
          inst = (RACDBInstance) iterator.next();
          if (inst == activeInstance) {
            continue;
          }
          hostName = inst.getHost().getHostName();
          break;
        }
        break;
      }
    }
    logger.info("hostName: " + hostName);
    return hostName;
  }

  @Override
  public List<String> getShellCommands(CommandContext context) {
    // The cast assumes the context's primary target is a RACDBInstance.
    activeInstance = (RACDBInstance) context.getPrimaryTarget();
    Logger.getLogger(RACOneDBShellCommand.class.getName()).info("activeInstance: " + activeInstance);
    List<String> cmds = new ArrayList<String>();
    for (Command c : automationCommands) {
      String cmd = getCmdString(c);
      String updateCmd = replaceParams(cmd, context);
      cmds.add(updateCmd);
    }
    return cmds;
  }

  @Override
  public List<ExecutionStep> generateExecutionSteps(ConfigGraph configGraph,
                                                    List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
    List<ExecutionStep> executionSteps = new ArrayList<>();
    Logger.getLogger(RACOneDBShellCommand.class.getName()).info("actsOnlyOnTargets size: " + actsOnlyOnTargets.size());
    for (AbstractBaseTarget target : actsOnlyOnTargets) {
      Logger.getLogger(RACOneDBShellCommand.class.getName()).info("v: " + target);
      if (target instanceof RACDBInstance) {
        RACDBInstance dbInst = (RACDBInstance) target;
        // A null or rac database type is left to the RAC command. A racone instance is skipped
        // only when its running flag is the string no, so any other value, null included, keeps
        // it.
        if (dbInst.getDbRAC().getDatabaseType() == null || "rac".equals(dbInst.getDbRAC().getDatabaseType())) {
          //ignore, as these are for RAC DB
          continue;
        } else if ("racone".equals(dbInst.getDbRAC().getDatabaseType()) && "no".equals(dbInst.getIsRunning())) {
          // also ignore if RAC One Db and not running
          continue;
        }
      }
      // Targets that are not a RACDBInstance also reach this point, and null steps are dropped.
      ExecutionStep es = getExecutionStep(configGraph, target);
      if (es != null) {
        executionSteps.add(es);
      }
    }
    return executionSteps;
  }

  /**
   * Returns an instance of the command for the associated automation action.
   */
  public static class Builder implements CommandBuilder<RACOneDBShellCommand> {
    @Override
    public RACOneDBShellCommand getCommand(ActionType actionType, Strategy strategy) {
      // A null type is rejected before the comparison, so untyped actions return null.
      if (actionType instanceof CommandAction && actionType.getType() != null
          && actionType.getType().equals(DBCommandActionType.racOneDBshell.toString())) {
        RACOneDBShellCommand racDBcmd = new RACOneDBShellCommand((CommandAction) actionType);
        return racDBcmd;
      } else
        return null;
    }
  }
}
