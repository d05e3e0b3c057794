/*
 * Runs the custom prepatch.sh or postpatch.sh scripts shipped inside the patches for a RAC
 * database home. generateExecutionSteps reads the first command's source name to pick the script,
 * collects matching script paths per target into preScript or postScript, then defers to the
 * inherited step generation. getShellCommands later turns the stored paths into commands of the
 * form "<script> -dbhome <home>". Scripts are found by checking the local patch location, but each
 * stored path is remapped for the remote node.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.GenericShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.patchmodel.GenericPatch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class PatchRACDBHomeCommand extends GenericShellCommand {
    
    /**
     * Both lists stay null until generateExecutionSteps sees the matching source name; each target
     * overwrites the list, so what remains is the last target's list.
     */
    private List<String> preScript;
    private List<String> postScript;
    
    public PatchRACDBHomeCommand(CommandAction automationAction) {
        super(automationAction);
    }

    @Override
    public List<ExecutionStep> generateExecutionSteps(ConfigGraph g, List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        for (AbstractBaseTarget target : actsOnlyOnTargets) {
            List<Command> commandList = ((CommandAction) this.getAutomationAction()).getCommand();
            // Only the first command of the action decides the script; the name is compared
            // case-insensitively, and any other name leaves both lists untouched.
            String scriptName = commandList.get(0).getSource().getValue();
            if (scriptName.equalsIgnoreCase("prepatch.sh")) {
                preScript = createPrePostScript(g, target, "prepatch.sh");
            } 
            else if (scriptName.equalsIgnoreCase("postpatch.sh")) {
                postScript = createPrePostScript(g, target, "postpatch.sh");
            } 
        }
        return super.generateExecutionSteps(g, actsOnlyOnTargets);
}

    /**
     * Returns one path per patch, in patch-id order, whose custom/scripts folder holds a regular
     * file named fileName. The existence check uses the local patch location, while the returned
     * path uses the location from getTemPatchLocForRemoteNode, derived from the bundle location
     * and the patch location. So for a patch at /stage/111 the check reads
     * /stage/111/custom/scripts/prepatch.sh, and the result is the remapped directory plus the
     * same suffix.
     */
    private List<String> createPrePostScript(ConfigGraph g, AbstractBaseTarget t, String fileName) {
        List<String> filePath = new ArrayList<String>();
        CRSContextPopulator contextPopulator = new CRSContextPopulator();
        CommandContext context = contextPopulator.populateContext(g, t, this.getHost());
        // Clone-acting actions fix up the context before the home is read from it.
        if (this.automationAction.isActsOnClone()) {
           contextPopulator.fixCloneContext(context);
        }

        OracleHome oh = context.getFirstTarget(OracleHome.class);
        List<GenericPatch> patches = this.getPatches(oh);
        String mainPatchLoc = PatchPlanner.getInstance().getOPlanEnv().getBundlePatchloc().getAbsolutePath();
        for (GenericPatch patch : patches) {
            Logger.getLogger(PatchRACDBHomeCommand.class.getName()).info("PatchRoot: " + patch.getPatchLocation());
            String path = patch.getPatchLocation() + File.separator + "custom" + File.separator + "scripts" + File.separator + fileName;
            File f = new File(path);
            if (f.exists() && !f.isDirectory()) {
                Logger.getLogger(PatchRACDBHomeCommand.class.getName()).info("path: " + path);
                String patchLoc = patch.getPatchLocation();
                patchLoc = DBCommandUtils.getTemPatchLocForRemoteNode(mainPatchLoc, patchLoc);
                path = patchLoc + File.separator + "custom" + File.separator + "scripts" + File.separator + fileName;
                filePath.add(path);
            }
        }

        return filePath;

    }

    private List<GenericPatch> getPatches(OracleHome oh) {
        List<GenericPatch> patchList;
        // Outside EM mode, patches come from the patch bag for the home's type, mapped through the
        // CRS target enum; valueOf throws if the home type is not one of its constants. In EM mode
        // they are looked up by home owner, and both lists are sorted by patch id.
        if (!PatchPlanner.getInstance().getOPlanEnv().getExecutionMode().equals(ExecutionMode.EM)) {
            patchList = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPatchesForTargetType(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.valueOf(oh.getHomeType()).toString());
        } else {
            patchList = CommandUtils.getPatchesByOHOwnerForEM(oh);
        }
        List<GenericPatch> patches = CommandUtils.sortPatchesById(patchList);
        return patches;
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        // Pre scripts come before post scripts; with neither list set, the result is empty. For
        // example: "/x/custom/scripts/prepatch.sh -dbhome /u01/app/db".
        List<String> cmds = new ArrayList<String>();

        if (preScript != null) {
            for (String pre : preScript) {
                StringBuilder cmd = this.getPrePostScriptCommand(context, pre);
                Logger.getLogger(PatchRACDBHomeCommand.class.getName()).info("cmd: " + cmd.toString());
                cmds.add(cmd.toString());
            }
        }

        if (postScript != null) {
            for (String post : postScript) {
                StringBuilder cmd = this.getPrePostScriptCommand(context, post);
                Logger.getLogger(PatchRACDBHomeCommand.class.getName()).info("cmd: " + cmd.toString());
                cmds.add(cmd.toString());
            }
        }

        return cmds;
    }

    private StringBuilder getPrePostScriptCommand(CommandContext context, String scriptPath) {
        OracleHome oh = context.getFirstTarget(OracleHome.class);

        StringBuilder cmd = new StringBuilder(scriptPath);
        cmd.append(" ");
        cmd.append("-dbhome");
        cmd.append(" ");
        cmd.append(oh.getPath());
        
        return cmd;
    }
    
    public static class Builder implements CommandBuilder<SimpleShellCommand> {

        @Override
        public PatchRACDBHomeCommand getCommand(ActionType action, Strategy s) {
            // Only a CommandAction whose type is PatchRACDBHome is accepted; otherwise null.
            if (action instanceof CommandAction && action.getType().equals(DBCommandActionType.PatchRACDBHome.toString())) {
                PatchRACDBHomeCommand command = new PatchRACDBHomeCommand((CommandAction) action);
                return command;
            }
            return null;
        }
    }
}
