/*
 * Turns each command of a CommandAction into one Windows command-line string and resolves context
 * properties in it. getDosCommands walks automationCommands in order. getCmdString joins set lines
 * for the environment variables, an optional cd, the trimmed source and the trimmed parameters.
 * replaceParams then passes the text through VariableResolver. The Builder accepts only a
 * CommandAction whose type is the literal dos.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.VariableResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/*
    An instance of this class holds a uniform generic representation of DOS commands
        to be executed, and replaces the context properties (target, patch info,
        oplan info, etc.) in them before the commands are executed.
*/
public class GenericDosCommand extends SimpleDosCommand{

    private Logger logger = Logger.getLogger(GenericDosCommand.class.getName());
    /**
     * Commands in the order they are emitted, filled from the CommandAction or handed in through
     * the second constructor.
     */
    List<Command> automationCommands;

    public GenericDosCommand(CommandAction commandAction) {
        super(commandAction);
        automationCommands = commandAction.getCommand();
    }

    public GenericDosCommand(ActionType automationAction, List<Command> automationCommands) {
        super(automationAction);
        this.automationCommands = automationCommands;
    }

    @Override
    public List<String> getDosCommands(CommandContext context) {
        ArrayList<String> cmds = new ArrayList<String>();
        for (Command c: automationCommands) {
            String cmd = getCmdString(c);
            cmds.add(replaceParams(cmd,context));
        }
        return cmds;
    }


    String replaceParams(String cmd,CommandContext context)
    {
        cmd = VariableResolver.replaceContextProperties(cmd, context);

        return cmd;
    }

    String getCmdString(Command c)
    {
        StringBuilder str = new StringBuilder();

        for(Command.EnvVar e: c.getEnvVar())
        {
            // Each piece ends in a newline plus a space. For example, env A=1, dir C:\w, source
            // run.bat and parameter ' -v ' give 'set A=1\n cd C:\w\n run.bat -v'.
            str.append("set "+e.getName()+"="+e.getValue()+"\n ");
        }

        if(c.getCurrentWorkingDir()!=null)
        {
            str.append("cd "+c.getCurrentWorkingDir()+"\n ");
        }

        str.append(getSource(c));

        for(String arg: c.getParameter()) {
            // Each parameter is trimmed and joined with one space, so an empty parameter still
            // adds a space.
            str.append(" ").append(arg.trim());
        }
        return str.toString();

    }

    /**
     * Subclasses may override this to change how the executable part of the command is read.
     */
    protected String getSource(Command c) {
        return c.getSource().getValue().trim();
    }


    public static class Builder implements CommandBuilder<GenericDosCommand> {
        @Override
        public GenericDosCommand getCommand(ActionType a, Strategy s) {

            if (a instanceof CommandAction
                    && a.getType() != null
                    && a.getType().equals("dos")
                    ) {
                GenericDosCommand gsc = new GenericDosCommand((CommandAction) a);
                return gsc;

            }
            return null;
        }
    }

}
