/*
 * Turns the custom prepatch.sh or postpatch.sh scripts found in a RAC home's patches into one
 * shell step per script. For each target, checkIfStepValid rebuilds scriptList.
 * generateExecutionSteps then sets the script field before each inherited getExecutionStep call,
 * so getShellCommands builds that step's "<script> -dbhome <home>" command. Both fields are shared
 * state between these calls, so the order of rebuilding the list, setting the script and
 * generating the step must be kept.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.GenericShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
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
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class PrePostRACPatchScriptCommand extends GenericShellCommand {
    private String type;
    private List<String> scriptList = new ArrayList<String>();  // stores path of script files
    private String script; // path of script for the step being generated
    
   /**
    * Private: instances come only from the Builder, which limits type to the four pre/post
    * apply/rollback values.
    */
   private PrePostRACPatchScriptCommand(CommandAction commandAction) {
       super(commandAction);
       type = commandAction.getType();
   }
   
   @Override
   public List<ExecutionStep> generateExecutionSteps(ConfigGraph configGraph, List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
       List<ExecutionStep> executionSteps = new ArrayList<ExecutionStep>();
       for(AbstractBaseTarget target : actsOnlyOnTargets) {
           if(checkIfStepValid(configGraph, target)) {
               // One step per script in scriptList order; script must be set before each
               // getExecutionStep call, and steps returned as null are dropped.
               for(int i=0; i< scriptList.size(); i++){
                   script = scriptList.get(i);
                   ExecutionStep es = getExecutionStep(configGraph, target);
                   if(es!=null) {
                       executionSteps.add(es);
                   }
               }
           }
       }
       return executionSteps;
   }
   
  /**
   * Returns true when at least one patch for the home has a regular file at <patch
   * location>/custom/scripts/<name>. The name is postpatch.sh for the two post types and
   * prepatch.sh otherwise. Paths are deduplicated, so two patches with the same location add a
   * single entry.
   */
  private boolean checkIfStepValid(ConfigGraph g, AbstractBaseTarget t)
  {
      CRSContextPopulator contextPopulator = new CRSContextPopulator();
      CommandContext context = contextPopulator.populateContext(g, t, this.getHost());
      if(this.automationAction.isActsOnClone()) {
          contextPopulator.fixCloneContext(context);
      }

      OracleHome oh = context.getFirstTarget(OracleHome.class);
      List<GenericPatch> patches = getPatches(oh);
      String filename = "prepatch.sh";
      if (type.equalsIgnoreCase("postRACPatchApplyshell") || type.equalsIgnoreCase("postRACPatchRollbackshell")) {
          filename = "postpatch.sh";
      }
      
      // Cleared on every call so scripts from a previous target do not carry over into this
      // target's steps.
      scriptList.clear();
      for (GenericPatch patch : patches) {
          Logger.getLogger(PrePostRACPatchScriptCommand.class.getName()).info("PatchRoot: "+patch.getPatchLocation());
          String path = patch.getPatchLocation()+"/custom/scripts/" + filename;
          File f= new File(path);
          if(f.exists() && !f.isDirectory() && !scriptList.contains(path)) { 
              scriptList.add(path);
          }
      }
      Logger.getLogger(PrePostRACPatchScriptCommand.class.getName()).info("isValid: "+scriptList.size());
      return (scriptList.size()>0);
}
  
  private List<GenericPatch> getPatches(OracleHome oh) {
      List<GenericPatch> patches;
      // Apply types use the EM-aware lookup and sort by patch id; rollback types take the patch
      // bag's list for the home type as returned, with no EM handling or sorting.
      if (type.equalsIgnoreCase(DBCommandActionType.postRACPatchApplyshell.toString()) || type.equalsIgnoreCase(DBCommandActionType.preRACPatchApplyshell.toString())) {
          List<GenericPatch> patchList;
          if (!PatchPlanner.getInstance().getOPlanEnv().getExecutionMode().equals(ExecutionMode.EM)) {
              patchList = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPatchesForTargetType(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.valueOf(oh.getHomeType()).toString());
          } else {
              patchList = CommandUtils.getPatchesByOHOwnerForEM(oh);
          }
          patches = CommandUtils.sortPatchesById(patchList);
      } else {
          patches = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPatchesForTargetType(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.valueOf(oh.getHomeType()).toString());
      }
      return patches;
  }

@Override
public List<String> getShellCommands(CommandContext context) {
    // Builds exactly one command from the current script field, e.g.
    // "/p/1/custom/scripts/postpatch.sh -dbhome /u01/db".
    OracleHome oh = context.getFirstTarget(OracleHome.class);
    List<String> cmds = new ArrayList<String>();
    StringBuilder cmd = new StringBuilder(script);
    cmd.append(" ");
    cmd.append("-dbhome");
    cmd.append(" ");
    cmd.append(oh.getPath());
    Logger.getLogger(PrePostRACPatchScriptCommand.class.getName()).info("cmd: "+cmd.toString());
    cmds.add(cmd.toString());
    return cmds;
}

    public static class Builder implements CommandBuilder<PrePostRACPatchScriptCommand> {
        @Override
        public PrePostRACPatchScriptCommand getCommand(ActionType action, Strategy s) {
            // A null type returns null, as does any type other than the four pre/post RAC patch
            // shell types.
            if (action instanceof CommandAction && action.getType() != null ) {
                if(action.getType().equals(DBCommandActionType.preRACPatchApplyshell.toString()) || action.getType().equals(DBCommandActionType.postRACPatchApplyshell.toString()) || action.getType().equals(DBCommandActionType.preRACPatchRollbackshell.toString()) || action.getType().equals(DBCommandActionType.postRACPatchRollbackshell.toString())){
                PrePostRACPatchScriptCommand command = new PrePostRACPatchScriptCommand((CommandAction) action);
                return command;
                }
            }
            return null;
        }
    }
}
