/*
 * Wraps a ManualAction's single command into a GenericShellCommand, and returns null for any other
 * action type.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.ManualAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class ManualActionCommandBuilder implements CommandBuilder<GenericShellCommand> {

    @Override
    public GenericShellCommand getCommand(ActionType a, Strategy s) {

        if (!(a instanceof ManualAction))
            return null;

        ManualAction ma = (ManualAction) a;
        // A manual action with no command still yields a command object, with an empty list, so it
        // produces no shell lines.
        if (ma.getCommand() == null){
            return new GenericShellCommand(ma, new ArrayList<Command>());
        }
        List<Command> cmds = new ArrayList<>();
        cmds.add(ma.getCommand());

        return new GenericShellCommand(ma, cmds);
    }
}
