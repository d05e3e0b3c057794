/*
 * Emits shell commands that copy an Oracle home to each of its clone locations. For the first
 * OracleHome in the context it asks the planner's MakeCloneHome for the clone homes. For each
 * clone it adds a mkdir -p of the clone's parent directory, followed by a recursive cp -pR of the
 * source home to the clone path. The Builder creates the command only for a CommandAction whose
 * type matches CopyHome.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class CopyHome extends SimpleShellCommand {
    Logger logger = Logger.getLogger(CopyHome.class.getName());

    public CopyHome(ActionType automationAction) {
        super(automationAction);
    }

    public static class Builder implements CommandBuilder<CopyHome> {
        @Override
        public CopyHome getCommand(ActionType a, Strategy s) {
            Logger logger = Logger.getLogger(CopyHome.class.getName());
            logger.log(Level.FINEST, "In construct");
            if (a instanceof CommandAction
                    && a.getType().equals(CommandActionType.CopyHome.toString())
                    ) {
                CopyHome ch = new CopyHome(a);
                return ch;
            }

            return null;
        }
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        List<String> cmds = new ArrayList<>();
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        // If there are no clones, the command list is empty.
        List<OracleHome> clones = PatchPlanner.getInstance().getMakeCloneHome().getHomeClone(oh);
        for (OracleHome clone : clones) {
            // strip trailing slashes before taking the parent directory
            String clonePath = clone.getPath();
            // For example, '/u01/clone1//' loses both trailing slashes and becomes '/u01/clone1',
            // so the parent taken next is '/u01' rather than '/u01/clone1'.
            while (clonePath.lastIndexOf("/") == clonePath.length() - 1)
                clonePath = clonePath.substring(0, clonePath.length() - 1);
            cmds.add("mkdir -p " + clonePath.substring(0, clonePath.lastIndexOf("/")));
            // The unstripped clone path is used here. mkdir created only its parent, so cp -pR
            // creates the clone directory itself as the copy.
            cmds.add("cp -pR " + oh.getPath() + " " + clone.getPath());
        }
        return cmds;
    }
}
