/*
 * Produces the single perl command that puts a Grid Infrastructure home into patch mode. The
 * script and its argument syntax are chosen from the version of the configuration graph's root
 * target and from the home's type. The Builder creates the command only for a CommandAction of
 * type switchgi, and SimpleShellCommand uses the returned list. The version comes from the
 * PatchPlanner singleton, so the planner's graph must be loaded before commands are generated.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanInternalException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;

import dbmodel.common.OracleHome;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * A command to switch Grid Infrastructure home in crshome.
 */
public class SwitchGI extends SimpleShellCommand {

    Logger logger = Logger.getLogger(SwitchGI.class.getName());

    public SwitchGI(ActionType automationAction) {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        logger.log(Level.FINE, "Generating SwitchGI command based on the crs version.");
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        String ohPath = oh.getPath();
        logger.log(Level.FINE, "OracleHome path = " + ohPath);
        // The version is read from the root vertex of the planner's graph, not from this home; a
        // missing version aborts with an internal error.
        String version = PatchPlanner.getInstance().getConfigGraph().getRootVertex().getVersion();
        if (version == null) {
            throw new PatchPlanInternalException("The version of top target in SystemInstance is missing");
        }
        logger.log(Level.FINE, "Crs Version is " + version);
        String plPath = null;
        String cmd = null;
        if (version.startsWith("11.2.0.2")) {
            plPath = ohPath + "/OPatch/crs/patch112.pl";
            cmd = new StringBuilder().append("/usr/bin/perl ").append(plPath).append(" -patch")
                    .append(" -desthome=").append(ohPath).toString();
        } else if (version.startsWith("11.2") && !version.startsWith("11.2.0.1")) {
            String destcrsHome = "";
            if ("siha".equals(oh.getHomeType())) {
                plPath = ohPath + "/crs/install/roothas.pl";
                destcrsHome = " -dstcrsHome " + ohPath;
            } else if ("crs".equals(oh.getHomeType())) {
                plPath = ohPath + "/crs/install/rootcrs.pl";
                destcrsHome = " -destcrshome=" + ohPath;
            }
            cmd = "/usr/bin/perl " + plPath + " -patch" + destcrsHome;
        }
        // The result is an immutable one-element list.
        return Collections.singletonList(cmd);
    }

    public static class Builder implements CommandBuilder<SwitchGI> {

        @Override
        public SwitchGI getCommand(ActionType a, Strategy s) {
            // Any action that is not a CommandAction, or that has another type, gets null.
            if (!(a instanceof CommandAction)) {
                return null;
            }
            if (a.getType().equals(DBCommandActionType.switchgi.toString())) {
                SwitchGI command = new SwitchGI(a);
                return command;
            }

            return null;
        }
    }
}
