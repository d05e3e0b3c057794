/*
 * Builds the single lsinventory shell line for one Oracle home, but only when that home has
 * patches to work on. The patch list comes from the plan's patches bag by home type, or in EM
 * execution mode from the home owner's patches. An empty or null list yields null, so the base
 * class makes no step for the target. When an opatchCustomLogDir optional parameter is present,
 * the line is prefixed with a mkdir of the resolved directory and given a -customLogDir flag. The
 * nested Builder only creates an instance for OpatchAction entries whose type is lsinventory.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanAccessOptParamKeys;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.common.OracleHome;
import dbmodel.patchmodel.GenericPatch;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.OpatchAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * This command produces an ExecutionStep with an
 * "opatch lsinventory" command for the first Oracle home in the context,
 * when there are patches for that home.
 **/

public class OPatchLsinventoryCommand extends SimpleShellCommand {
    public OPatchLsinventoryCommand(ActionType automationAction) {
        super(automationAction);
    }


    @Override
    public List<String> getShellCommands(CommandContext context) {
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        List<GenericPatch> patches;
        if(!PatchPlanner.getInstance().getOPlanEnv().getExecutionMode().equals(ExecutionMode.EM)){
            patches = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag()
                    .getPatchesForTargetType(CommandUtils.getApplicabilityTargetType(oh.getHomeType()));
        }else{
            patches = CommandUtils.getPatchesByOHOwnerForEM(oh);
        }
        // Returning null rather than an empty list makes SimpleShellCommand skip creating an
        // ExecutionStep for this target.
        if(patches == null || patches.size() == 0) return null;
        String invPtrOption = CommandUtils.getInvPtrOption(oh);
        String opatchPath = CommandUtils.getOPatchPath(oh);
        String calledAction = "lsinventory";
        String mkdirCmd = "";
        String customLogDirCmd = "";
        Map<PatchPlanAccessOptParamKeys, String> optParam = PatchPlanner.getInstance().getOPlanEnv().getOptionalParam();
        if(optParam.containsKey(PatchPlanAccessOptParamKeys.opatchCustomLogDir)){
            String customLogDirPath = CommandUtils.getCustomLogDir(optParam.get(PatchPlanAccessOptParamKeys.opatchCustomLogDir), oh.getPath());
            mkdirCmd = "mkdir -p " + customLogDirPath + " ; ";
            customLogDirCmd = " -customLogDir " + customLogDirPath;
        }
        // With home H, OPatch path P and custom log dir D this gives "mkdir -p D ; P
        // lsinventory<inv> -oh H -customLogDir D"; without the parameter it is just "P
        // lsinventory<inv> -oh H". The inventory pointer option is appended with no separator, so
        // any leading space must come from its value.
        String cmd = mkdirCmd + opatchPath + " " + calledAction + invPtrOption + " -oh " + oh.getPath() + customLogDirCmd;

        return Collections.singletonList(cmd);
    }

    public static class Builder implements CommandBuilder<OPatchLsinventoryCommand> {
        @Override
        public OPatchLsinventoryCommand getCommand(ActionType action, Strategy strategy) {
            // Any other action class or action type returns null.
            if (action instanceof OpatchAction && action.getType().equals(CommandActionType.lsinventory.toString())) {
                OPatchLsinventoryCommand com1 = new OPatchLsinventoryCommand(action);
                return com1;
            }
            return null;
        }
    }
}
