/*
 * Stand-in for opatchauto's com.oracle.glcm.patch.auto.product.CommonProductSupport: the base of a product support
 * (a plug-in such as DBProductSupport). The host calls, in order: initialize, updateOptions, loadTopology,
 * getPatchActions, ..., closeSession. The defaults here keep the command and the topology, and otherwise offer
 * nothing (empty sets, no plan increment type). loadTopology calls the initializePatchData hook.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementType;
import com.oracle.glcm.patch.auto.topology.Topology;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class CommonProductSupport {

  protected OPatchAutoCommand command;

  private Topology topology;

  public abstract String getId();

  protected Set<ProductType> loadProductTypes() {
    return new LinkedHashSet<ProductType>();
  }

  public Set<OPatchAutoOption> getOptions() {
    return new LinkedHashSet<OPatchAutoOption>();
  }

  public Set<OPatchAutoOptionGroup> getOptionGroups(OPatchAutoOptions options) {
    return new LinkedHashSet<OPatchAutoOptionGroup>();
  }

  public Set<String> getResourceBundles() {
    return new LinkedHashSet<String>();
  }

  public Set<Class<? extends PatchAction>> getPatchActions(OPatchAutoCommand command, OPatchAutoOptions options) {
    return new LinkedHashSet<Class<? extends PatchAction>>();
  }

  public void initialize(OPatchAutoCommand command, OPatchAutoOptions options) throws OPatchAutoException {
    this.command = command;
  }

  public void updateOptions(OPatchAutoOptions options) throws OPatchAutoException {
  }

  public void updateOptionApplicability(OPatchAutoOptions options) throws OPatchAutoException {
  }

  public void loadTopology(OPatchAutoOptions options, CredentialManager credentialManager) throws OPatchAutoException {
    initializePatchData(options);
  }

  /** Hook for the product's own patch data; the default has none. */
  protected void initializePatchData(OPatchAutoOptions options) throws OPatchAutoException {
  }

  public boolean isSupportedTopology(File topologyFile, OPatchAutoOptions options, CredentialManager credentialManager)
      throws OPatchAutoException {
    return false;
  }

  public boolean isDefaultTopologyDisable(OPatchAutoOptions options) throws OPatchAutoException {
    return false;
  }

  public Topology getTopology() {
    return topology;
  }

  protected void setTopology(Topology topology) {
    this.topology = topology;
  }

  public PatchPlanIncrementType getPatchPlanIncrementType(String incrementType) {
    return null;
  }

  public Set<String> getPatchPlans() {
    return new LinkedHashSet<String>();
  }

  /** The text of key opatchauto.plan.<plan>.desc. */
  public String getPatchPlanDescription(String patchPlan) {
    return OPatchAutoHelper.getLocalizedString("opatchauto.plan." + patchPlan + ".desc");
  }

  public Map<String, String> getPluginVersions() {
    return new HashMap<String, String>();
  }

  public String getProductDisplayName() {
    return getId();
  }

  public Set<? extends OPatchAutoCommand> getUnsupportedCommand() {
    return new LinkedHashSet<OPatchAutoCommand>();
  }

  public void closeSession(OPatchAutoCommand command, boolean isSuccessful) {
  }
}
