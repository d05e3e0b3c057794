/*
 * Turns each command of a CommandAction, or a list passed in directly, into one shell string and
 * resolves context properties in it. getShellCommands walks automationCommands in order.
 * getCmdString chains the exports, an optional cd, and the source with its parameters, using
 * semicolons. replaceParams then hands the text to VariableResolver. The Builder accepts only a
 * CommandAction whose type matches CommandActionType.shell, while ManualActionCommandBuilder uses
 * the list constructor.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.VariableResolver;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/*
    An instance of this class holds a uniform generic representation of shell commands
        to be executed, e.g. as part of a manual action, and replaces the context
        properties (target, patch info, oplan info, etc.) in them before the commands
        are executed.
*/
public class GenericShellCommand extends SimpleShellCommand{


    /**
     * Protected so subclasses can read the list; its order sets the order of the emitted commands.
     */
    protected List<Command> automationCommands;

    public GenericShellCommand(CommandAction commandAction) {
        super(commandAction);
        automationCommands = commandAction.getCommand();
    }

    public GenericShellCommand(ActionType automationAction, List<Command> automationCommands) {
        super(automationAction);
        this.automationCommands = automationCommands;
    }

    String getCmdString(Command c)
    {
        StringBuilder str = new StringBuilder();
        for(Command.EnvVar e: c.getEnvVar())
        {
            // Semicolons chain everything into one command line. For example, env A=1, dir /w,
            // source run.sh and parameter ' -v ' give 'export A=1; cd /w; run.sh -v'.
            str.append("export " + e.getName() + "=" + e.getValue() + "; ");
        }
        if(c.getCurrentWorkingDir()!=null)
        {
            str.append("cd " + c.getCurrentWorkingDir() + "; ");
        }

        str.append(getSource(c));

        for(String arg: c.getParameter()) {
            str.append(" ").append(arg.trim());
        }
        return str.toString();
    }

    protected String getSource(Command c) {
        return c.getSource().getValue().trim();
    }

    /**
     * Resolution runs after the whole string is built, so placeholders in env values, the
     * directory, the source and the parameters are all replaced.
     */
    protected String replaceParams(String cmd, CommandContext context)
    {
        cmd = VariableResolver.replaceContextProperties(cmd, context);
        return cmd;
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        ArrayList<String> cmds = new ArrayList<String>();
        for (Command c: automationCommands) {
            String cmd = getCmdString(c);
            cmds.add(replaceParams(cmd,context));
        }
        return cmds;
    }



    public static class Builder implements CommandBuilder<GenericShellCommand> {
        @Override
        public GenericShellCommand getCommand(ActionType a, Strategy s) {

            if (a instanceof CommandAction
                    && a.getType() != null
                    && a.getType().equals(CommandActionType.shell.toString())
                    ) {
                GenericShellCommand gsc = new GenericShellCommand((CommandAction) a);
                return gsc;

            }
            return null;
        }
    }
}
