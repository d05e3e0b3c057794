/*
 * Resolves pre- and post-patch scripts shipped inside a patch and turns each automation command
 * into a shell line that runs that script with its parameters. getShellCommands resolves each
 * command's source through getSource, which trims it and passes it to findScript. findScript reads
 * the patch bag, execution mode and bundle patch location from the PatchPlanner singleton to find
 * the script directory. Both isCommandApplicableForPatchesInContext and findScript require at
 * least one bundle or engineered system patch. Builder creates the command only for actions typed
 * PrePostScript.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.GenericShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanInternalException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;

import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.patchmodel.CompositePatch;
import dbmodel.patchmodel.EngineeredSystemPatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class PrePostScriptCommand extends GenericShellCommand {
  private Logger logger = Logger.getLogger(PrePostScriptCommand.class.getName());

  public PrePostScriptCommand(CommandAction automationAction) {
    super(automationAction);
  }

  /**
   * Returns the full path of a script under the custom/scripts directory of the first matching
   * patch, or throws PatchPlanInternalException when no patch matches.
   */
  protected String findScript(String script, CommandContext context) {
    List<PatchBundle> bps = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getBundlePatches();
    List<EngineeredSystemPatch> eps = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag()
        .getEngineeredSystemPatches();
    // A null engineered system list counts as empty; the bundle list is used without a null check.
    if (bps.size() == 0 && (eps == null || eps.size() == 0)) {
      throw new PatchPlanInternalException("oplan needs at least one bundle or engineered system patch");
    }
    OracleHome oh = context.getFirstTarget(OracleHome.class);
    List<GenericPatch> patches;
    // Outside EM mode the candidates are the patches registered for the rac target type; in EM
    // mode they are the patches grouped by the owner of the context's Oracle home.
    if (!PatchPlanner.getInstance().getOPlanEnv().getExecutionMode().equals(ExecutionMode.EM)) {
      patches = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag()
          .getPatchesForTargetType(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.rac.toString());
    } else {
      patches = CommandUtils.getPatchesByOHOwnerForEM(oh);
    }
    String mainPatchLoc = PatchPlanner.getInstance().getOPlanEnv().getBundlePatchloc().getAbsolutePath();
    for (GenericPatch patch : patches) {
      // Only singleton and composite patches whose location contains custom/server qualify, and
      // the first one in list order wins. Example: a rewritten location of /tmp/p1, script pre.sh
      // and separator / give /tmp/p1/custom/scripts/pre.sh.
      if ((patch instanceof OPatchSingleton) || (patch instanceof CompositePatch)) {
        if (patch.getPatchLocation().contains("custom/server")) {
          String patchLoc = patch.getPatchLocation();
          // The patch location is rewritten against the main bundle patch location before the
          // script path is appended.
          patchLoc = DBCommandUtils.getTemPatchLocForRemoteNode(mainPatchLoc, patchLoc);
          // The separator comes from the context's Oracle home, not from the local JVM.
          String fileSeparator = CommandUtils.getFileSeparator(oh);
          return patchLoc + fileSeparator + "custom" + fileSeparator + "scripts" + fileSeparator + script;
        }
      }
    }
    // Reached only when no patch qualifies; the first CRS cluster's version picks the message, and
    // 12.1.0 clusters are told the step is unsupported.
    CRSCluster crs = (CRSCluster) PatchPlanner.getInstance().getSystemInstance().getTargetsOfType(CRSCluster.class)
        .get(0);
    String version = crs.getVersion();
    if (version.startsWith("12.1.0")) {
      throw new PatchPlanInternalException(
          "This step is not supported for 12c. Please remove it from the automation.xmls in the patch and try again.");
    }
    throw new PatchPlanInternalException("Can't find custom/scripts dir in patches.");
  }

  /**
   * Applicable unless the bundle list is empty and the engineered system list is also null or
   * empty, the same condition findScript rejects.
   */
  @Override
  public boolean isCommandApplicableForPatchesInContext() {
    PatchPackagesBag bag = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag();
    List<PatchBundle> bps = bag.getBundlePatches();
    if (bps.size() == 0) {
      List<EngineeredSystemPatch> eps = bag.getEngineeredSystemPatches();
      if (eps == null || eps.size() == 0) {
        logger.fine("There are no bundle patches or engineered system patches in the context. Hence, "
            + this.getClass().getName() + " will not return any steps.");
        return false;
      }
    }
    return true;
  }

  protected String getSource(Command c, CommandContext context) {
    return findScript(c.getSource().getValue().trim(), context);
  }

  @Override
  public List<String> getShellCommands(CommandContext context) {
    ArrayList<String> cmds = new ArrayList<String>();
    // Each automation command yields one line: the resolved script path, each trimmed parameter
    // after a single space, then placeholder substitution by replaceParams. Example: parameters
    // "-a" and " x " give "<script path> -a x" before substitution.
    for (Command c : automationCommands) {
      StringBuilder str = new StringBuilder();
      str.append(getSource(c, context));
      for (String arg : c.getParameter()) {
        str.append(" ").append(arg.trim());
      }
      cmds.add(replaceParams(str.toString(), context));
    }
    return cmds;
  }

  /**
   * Returns PrePostScriptCommand for the passed automation action
   *
   */
  public static class Builder implements CommandBuilder<PrePostScriptCommand> {
    private Logger logger = Logger.getLogger(PrePostScriptCommand.class.getName());

    @Override
    public PrePostScriptCommand getCommand(ActionType actionType, Strategy strategy) {
      logger.log(Level.FINEST, "In construct");

      // Any other action returns null.
      if (actionType instanceof CommandAction
          && ((actionType.getType()).equals(DBCommandActionType.PrePostScript.toString())))
        return new PrePostScriptCommand((CommandAction) actionType);
      return null;
    }
  }
}
