/*
 * Emits one verification shell line per patch that the patching information store records as
 * successfully applied on this host and home. Each line pipes lsinventory through the home's grep
 * command with the patch ID. Candidate patches are chosen as in the plain lsinventory command (bag
 * by home type, or by owner in EM mode) and then intersected with the store's successful list. The
 * filtered IDs are saved into the context before any command is built. Only OPatchSingleton and
 * CompositePatch entries get a line, so a non-empty filtered list made only of other patch kinds
 * returns an empty list, which still yields a step with no commands. In EM rollback each line is
 * rewritten so that success means the patch is absent.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.patchinfostore.PatchingInformationStore;
import com.oracle.glcm.patch.auto.db.framework.patchtarget.PatchApplicableTarget;
import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanAccessOptParamKeys;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanEnv;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.common.OracleHome;
import dbmodel.patchmodel.CompositePatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.OPatchSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.OpatchAction;
import oracle.opatch.system.db.automation.jaxb.Operation;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * This command produces an ExecutionStep with an
 * "opatch lsinventory | grep patchnum" command for every successfully
 * applied patch of the first Oracle home in the context.
 **/

public class OPatchLsinventoryGrepCommand extends SimpleShellCommand {
    public OPatchLsinventoryGrepCommand(ActionType automationAction) {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        PatchPlanEnv env = PatchPlanner.getInstance().getOPlanEnv();
        // Resolved once per call and reused for every patch line, joined to the patch ID with a
        // space.
        String GREP_COMMAND = CommandUtils.getGrepCommand(oh);
        List<String> cmds = new ArrayList<>();
        String opatchPath = CommandUtils.getOPatchPath(oh);
        String invPtrOption = CommandUtils.getInvPtrOption(oh);
        String mkdirCmd = "";
        String customLogDirCmd = "";
        List<GenericPatch> tempPatchList;
        List<GenericPatch> patches = new ArrayList<>();
        if(!env.getExecutionMode().equals(ExecutionMode.EM)){
            tempPatchList = env.getPatchesBag().getPatchesForTargetType(CommandUtils.getApplicabilityTargetType(oh.getHomeType()));
        }else{
            tempPatchList = CommandUtils.getPatchesByOHOwnerForEM(oh);
        }

        // Null here, as below, means no ExecutionStep is created for this target.
        if(tempPatchList == null || tempPatchList.size() == 0) return null;

        // filter the patch list based on the information store
        PatchApplicableTarget target = new PatchApplicableTarget();
        target.setHome(oh.getPath());
        target.setHost(getHost().getHostName());

        // Only patches whose ID appears in the store's successful list for this home and host are
        // kept, in the candidate list's order.
        List<String> appliedPatchList = PatchingInformationStore.getInstance().getSuccessfulPatchList(target);
        for(GenericPatch patch : tempPatchList){
            if(appliedPatchList.contains(patch.getPatchID())){
                patches.add(patch);
            }
        }
        // skip when nothing to check for
        if(patches.size() == 0) return null;

        // IDs are stored for every applied patch, before the type filter below, so the context may
        // hold IDs that get no command.
        CommandUtils.storePatchIDsInContext(context, patches);
        // write commands coming out of patch list
        for(GenericPatch patch : patches){
            // write command only for OPatchSingleton and CompositePatch patches
            if(patch instanceof OPatchSingleton || patch instanceof CompositePatch){

                // The optional parameters are re-read for each patch, and the mkdir prefix and
                // -customLogDir flag come out identical on every line.
                Map<PatchPlanAccessOptParamKeys, String> optParam = PatchPlanner.getInstance().getOPlanEnv().getOptionalParam();
                if(optParam.containsKey(PatchPlanAccessOptParamKeys.opatchCustomLogDir)){
                    String customLogDirPath = CommandUtils.getCustomLogDir(optParam.get(PatchPlanAccessOptParamKeys.opatchCustomLogDir), oh.getPath());
                    mkdirCmd = "mkdir -p " + customLogDirPath + " ; ";
                    customLogDirCmd = " -customLogDir " + customLogDirPath;
                }
                String cmd = mkdirCmd + opatchPath + " lsinventory" + invPtrOption + " -oh " + oh.getPath() + customLogDirCmd
                    + " | " + GREP_COMMAND + " " + patch.getPatchID();
                // in the EM rollback case the command succeeds only when the patch is no longer listed
                if(env.getExecutionMode().equals(ExecutionMode.EM) && env.getOperation().equals(Operation.ROLLBACK)){
                    if(!env.isTargetOnWindows()){
                        // The command substitution captures grep's output, and test ! "$tmp" exits
                        // 0 only when that output is empty, meaning the patch ID is no longer
                        // listed in the inventory.
                        cmd = "tmp=$(" + cmd + ");test ! \"$tmp\"";
                    }else{
                        String user = oh.getOwner();
                        // A null or empty owner falls back to the literal user, so with home H the
                        // temp file is H\.patch_storage\OplanLsi_user.tmp.
                        if(user == null || user.equals("")) user = "user";
                        String tmpFile = oh.getPath() + "\\.patch_storage\\OplanLsi_" + user + ".tmp";
                        String emptyFile = oh.getPath() + "\\.patch_storage\\emptyfile_" + user;
                        String createEmptyFile = "type nul > " + emptyFile;
                        String fc = "fc " + tmpFile + " " + emptyFile + " > nul";
                        // The & separators run each part in order regardless of earlier results,
                        // so the line's exit code is fc's, which is zero only when the captured
                        // output matches the empty file, that is, when grep printed nothing.
                        cmd = cmd + " > " + tmpFile + " & " + createEmptyFile + " & " + fc;
                    }
                }
                cmds.add(cmd);
            }
        }

        return cmds;
    }

    public static class Builder implements CommandBuilder<OPatchLsinventoryGrepCommand> {
        @Override
        public OPatchLsinventoryGrepCommand getCommand(ActionType action, Strategy strategy) {
            // Matches only OpatchAction entries of type lsinventorygrepforpatches; anything else
            // returns null.
            if (action instanceof OpatchAction
                    && action.getType().equals(CommandActionType.lsinventorygrepforpatches.toString())) {
                OPatchLsinventoryGrepCommand com1 = new OPatchLsinventoryGrepCommand(action);
                return com1;
            }
            return null;
        }
    }
}
