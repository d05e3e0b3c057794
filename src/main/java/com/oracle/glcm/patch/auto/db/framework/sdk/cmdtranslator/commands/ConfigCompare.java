/*
 * Builds the shell step that runs oplan with the configurationCompare action against the
 * configuration XML path held by the planner's log info. getShellCommands takes the first
 * OracleHome in the context and reads the oplan location and config path from the singleton
 * PatchPlanner. shouldIncludeStepInExecutionMode keeps the step only in standalone runs outside
 * the EM and OPATCH modes. The nested Builder creates the command only for a CommandAction whose
 * type string matches ConfigCompare.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class ConfigCompare extends SimpleShellCommand
{
    public ConfigCompare(ActionType automationAction)
    {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext context)
    {
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        final List<String> cmds = new ArrayList<String>();

        // Outside standalone mode the oplan location and config path are not looked up. A fixed
        // text with a placeholder is emitted instead, and shouldIncludeStepInExecutionMode drops
        // the step in that same case.
        if( !PatchPlanner.getInstance().isRunningStandalone())
        {
            String cmd = "$ORACLE_HOME/OPatch/oplan/oplan configurationCompare <configuration.xml when these steps where generated>";
            cmds.add(cmd);
        }
        else
        {
            final String oplanLocation = PatchPlanner.getInstance().getOPlanEnv().getOPlanLocation().getAbsolutePath();
            final String configXmlPath = PatchPlanner.getInstance().getLogInfo().getConfigXml().getAbsolutePath();
            // Prefixing ORACLE_HOME=path sets the variable for this one command only. For example,
            // home /u01/db gives 'ORACLE_HOME=/u01/db <oplan> configurationCompare <config.xml>'.
            final String setOH = "ORACLE_HOME="+oh.getPath()+" ";

            String cmd = setOH+oplanLocation + " configurationCompare "+ configXmlPath;
            cmds.add(cmd);
        }
        return cmds;
    }

    @Override
    public boolean shouldIncludeStepInExecutionMode(final ExecutionMode exeMode)
    {
        // EM and OPATCH modes never include this step, whatever the standalone flag says.
        if(ExecutionMode.EM.equals(exeMode) || ExecutionMode.OPATCH.equals(exeMode))
            return false;

        if( !PatchPlanner.getInstance().isRunningStandalone())
        {
            return false;
        }

        return true;
    }

    public static class Builder implements CommandBuilder {
        @Override
        public Command getCommand(ActionType a, Strategy s) {
            // Returns null for any other action, so no command is made from it.
            if (a instanceof CommandAction
                    && a.getType().equals(CommandActionType.ConfigCompare.toString())
                    ) {
                return new ConfigCompare(a);
            }

            return null;
        }
    }
}
