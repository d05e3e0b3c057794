/*
 * Stand-in for opatchauto's patch session: what the running opatchauto session tells its patch actions (command,
 * options, credentials, current goal, opatchauto home, the patch, the plan's targets, the product supports) and its
 * tracking (session id, the status each action had for a target and goal in this session). The launcher
 * (OPatchAuto) makes one per run and keeps it in ObjectStoreManager.getObjectStore("opatchauto") under
 * "patch.session".
 */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAuto;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.plan.PatchPlanManager;
import com.oracle.glcm.patch.auto.product.CommonProductSupport;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PatchSessionImpl implements MutablePatchSession, PatchTracking, ProductSupportManager {

  private final String sessionId;
  private final OPatchAutoCommand command;
  private final OPatchAutoOptions options;
  private final Map<String, CommonProductSupport> productSupports = new LinkedHashMap<String, CommonProductSupport>();
  private final Map<String, PatchActionStatus> statuses = new HashMap<String, PatchActionStatus>();
  private CredentialManager credentialManager;
  private Goal currentGoal;
  private PatchPlanManager patchPlanManager;
  private String patchLocation;
  private String patchBaseDirectory;
  private String patchId;
  private boolean patchInfoSet;
  private OPatchAutoCommand operation;

  public PatchSessionImpl(String sessionId, OPatchAutoCommand command, OPatchAutoOptions options,
      CredentialManager credentialManager) {
    this.sessionId = sessionId;
    this.command = command;
    this.options = options;
    this.credentialManager = credentialManager;
  }

  public void addProductSupport(CommonProductSupport productSupport) {
    productSupports.put(productSupport.getId(), productSupport);
  }

  public OPatchAutoCommand getCommand() {
    return command;
  }

  /** For a resume or a node's action: the command (apply or rollback) of the session it belongs to. */
  public void setOperation(OPatchAutoCommand operation) {
    this.operation = operation;
  }

  /** apply or rollback: the command, or for a resume or a node's action the one set with setOperation. */
  public OPatchAutoCommand getOperation() {
    return operation != null ? operation : command;
  }

  public OPatchAutoOptions getOptions() {
    return options;
  }

  public CredentialManager getCredentialManager() {
    return credentialManager;
  }

  public void setCredentialManager(CredentialManager credentialManager) {
    this.credentialManager = credentialManager;
  }

  public Goal getCurrentGoal() {
    return currentGoal;
  }

  public void setCurrentGoal(Goal currentGoal) {
    this.currentGoal = currentGoal;
  }

  /** The opatchauto home (system property OPatch.ORACLE_HOME). */
  public File getOPatchAutoHome() {
    try {
      return new File(OPatchAutoHelper.getOPatchAutoHome());
    } catch (OPatchAutoException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public String getPatchId() {
    return patchInfoSet ? patchId : OPatchAuto.valueOf(options, "id");
  }

  public String getPatchLocation() {
    return patchInfoSet ? patchLocation : OPatchAuto.valueOf(options, "patch.location");
  }

  public String getPatchBaseDirectory() {
    return patchInfoSet ? patchBaseDirectory : OPatchAuto.valueOf(options, "patch.base.directory");
  }

  /** The patch of an action run on another node (it came with the container). */
  public void setPatchInfo(String patchLocation, String patchBaseDirectory, String patchId) {
    this.patchLocation = patchLocation;
    this.patchBaseDirectory = patchBaseDirectory;
    this.patchId = patchId;
    this.patchInfoSet = true;
  }

  public PatchPlanManager getPatchPlanManager() {
    return patchPlanManager;
  }

  public void setPatchPlanManager(PatchPlanManager patchPlanManager) {
    this.patchPlanManager = patchPlanManager;
  }

  public PatchTracking getPatchTracking() {
    return this;
  }

  public ProductSupportManager getProductSupportManager() {
    return this;
  }

  public boolean isAnalyze() {
    return Boolean.parseBoolean(OPatchAuto.valueOf(options, "analyze"));
  }

  /** A rollback, or the resume of one, or a node's action of one. */
  public boolean isRollback() {
    return getOperation().isRollback();
  }

  public String getSessionId() {
    return sessionId;
  }

  public PatchActionStatus getPreviousActionExecutionStatus(PatchAction action, PatchTarget target, Goal goal) {
    return statuses.get(trackingKey(action, target, goal));
  }

  /** Records how an action ended for a target and goal in this session. */
  public void recordActionExecutionStatus(PatchAction action, PatchTarget target, Goal goal, PatchActionStatus status) {
    statuses.put(trackingKey(action, target, goal), status);
  }

  public CommonProductSupport getProductSupport(String id) {
    return productSupports.get(id);
  }

  private static String trackingKey(PatchAction action, PatchTarget target, Goal goal) {
    return action.getClass().getName() + "|" + target + "|" + (goal == null ? "" : goal.getName());
  }
}
