/*
 * Emits shell lines that copy the context's first Oracle home to every clone the planner's clone
 * maker lists for it, giving three lines per clone. The first line creates the clone's parent
 * directory. If the planner environment property EMBackportToExcludeSpecialScripts equals "ENABLE"
 * in any case, a plain mkdir -p is used. Otherwise a loop creates each missing ancestor and gives
 * it the source home's owner and group. The Builder matches a CommandAction whose type equals
 * CopyDBHome.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;

import dbmodel.common.OracleHome;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class CopyDBHome extends SimpleShellCommand {

    public CopyDBHome(ActionType automationAction) {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext ctx) {
        List<String> cmds = new ArrayList<String>();
        //Copy the Oracle home to each of its clone paths
        OracleHome oh = ctx.getFirstTarget(OracleHome.class);
        List<OracleHome> clones = PatchPlanner.getInstance().getMakeCloneHome().getHomeClone(oh);
        for (OracleHome clone : clones) {
            // strip trailing slashes from the clone path
            String clonePath = clone.getPath();
            // Trailing slashes are removed so that the last "/" found below separates the clone
            // directory from its parent.
            while (clonePath.lastIndexOf("/") == clonePath.length() - 1)
                clonePath = clonePath.substring(0, clonePath.length() - 1);
            // with the backport enabled only the parent directory is created
            String isBackportEnabledToExcludeScript = PatchPlanner.getInstance().getOPlanEnv().getProperty("EMBackportToExcludeSpecialScripts");
            if (null != isBackportEnabledToExcludeScript && isBackportEnabledToExcludeScript.equalsIgnoreCase("ENABLE")) {
                // The parent is everything before the last "/", so /u02/c/db gives /u02/c; it must
                // exist before cp can create the clone directory inside it.
                cmds.add("mkdir -p " + clonePath.substring(0, clonePath.lastIndexOf("/")));
            } else 
                changeCloneOwnerAndGroup(cmds,clonePath.substring(0,clonePath.lastIndexOf("/")),oh.getPath());
            // The -p flag keeps modes and timestamps, and -R copies the whole tree.
            cmds.add("cp -pR " + oh.getPath() + " " + clone.getPath());
            //delete the root.sh copied from the source home
            cmds.add("rm " + clone.getPath() + "/root.sh");
        }
        return cmds;
    }

    /**
     * Produces one shell line that walks the ancestors from shortest to longest. Because the
     * parents come first, plain mkdir without -p succeeds. Only directories that don't exist yet
     * are created and given the group (fourth ls -ld field) and owner (third field) of the source
     * home; existing ones are left as they are.
     */
    private void changeCloneOwnerAndGroup(List<String> cmds,String clonePath, String ohPath) {
        String newPathList = getNewPathList(clonePath);
        cmds.add("for dir in " + newPathList + "; do"
                + " if [ ! -d $dir ]; then"
                + " echo 'Creating ' $dir;"
                + " mkdir $dir;"
                + " group=`ls -ld " + ohPath + " | awk '{print $4}'`;"
                + " chgrp $group $dir;"
                + " owner=`ls -ld " + ohPath + " | awk '{print $3}'`;"
                + " chown $owner $dir;"
                + " fi;"
                + " done");
    }

    /**
     * Splits on File.separator, skips empty segments and accumulates the prefixes. For example,
     * "/u02/c" gives "  /u02  /u02/c", which the shell for-loop reads as two words. A relative
     * input also yields absolute prefixes.
     */
    private String getNewPathList(String clonePath) {
        String pattern = Pattern.quote(File.separator);
        String[] cloneList = clonePath.trim().split(pattern);
        String newList = "";
        String path = "";
        Integer indx = 0;
        while (indx < cloneList.length)  {
            if (!cloneList[indx].trim().equals("")) {
                path += File.separator + cloneList[indx];
                newList = newList + "  "  + path;
            }
            indx++;
        }
        return newList;
    }

    public static class Builder implements CommandBuilder<CopyDBHome> {
        @Override
        public CopyDBHome getCommand(ActionType action, Strategy strategy) {
            // Returns null for any action that is not a CommandAction of type CopyDBHome.
            if (action instanceof CommandAction && action.getType().equals(DBCommandActionType.CopyDBHome.toString())) {
                CopyDBHome copyHome = new CopyDBHome(action);
                return copyHome;
            }
            return null;
        }
    }
}
