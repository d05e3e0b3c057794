package com.oracle.glcm.patch.auto.db.framework.core.patch;

import java.util.ArrayList;
import java.util.List;

import oracle.dbsysmodel.patchsdk.PatchValidatorAndGenerator;

/**
 * The PatchValidatorAndGenerators tried, in order, on a patch directory; the first whose isPatchValid says yes
 * generates the patch.
 */
public final class SupportedPatchTools {

  private SupportedPatchTools() {
  }

  /** For a patch directory: a composite, a bundle (bundle.xml) or a singleton (etc/config/inventory.xml). */
  public static List<PatchValidatorAndGenerator> getSupportedPatchValidatorsAndGenerators() {
    List<PatchValidatorAndGenerator> tools = new ArrayList<PatchValidatorAndGenerator>();
    tools.add(new CompositePatchValidatorAndGenerator());
    tools.add(new OPatchBundlePatchValidatorAndGenerator());
    tools.add(new OPatchSingletonPatchValidatorAndGenerator());
    return tools;
  }

  /** For a sub-patch directory of a bundle: a singleton or a composite. */
  public static List<PatchValidatorAndGenerator> getSupportedBundlePatchGenericPatchValidatorAndGenerators() {
    List<PatchValidatorAndGenerator> tools = new ArrayList<PatchValidatorAndGenerator>();
    tools.add(new OPatchSingletonPatchValidatorAndGenerator());
    tools.add(new CompositePatchValidatorAndGenerator());
    return tools;
  }
}
