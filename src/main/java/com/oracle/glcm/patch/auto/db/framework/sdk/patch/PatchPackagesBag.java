package com.oracle.glcm.patch.auto.db.framework.sdk.patch;

import dbmodel.patchmodel.Bundle;
import dbmodel.patchmodel.EngineeredSystemPatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchBundle;
import dbmodel.patchmodel.PatchPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbsysmodel.patchsdk.PatchPackageException;
import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * The patch packages of a session: bundles (PatchBundle, EngineeredSystemPatch) and generic patches (singletons,
 * composites). The patches as OPatch applies them are the generic patches and the sub-patches of the bundles.
 * Made by PatchPackageFactory.getPatchPackageBagInstance(); subclasses choose which packages it takes.
 */
public abstract class PatchPackagesBag {
  private final List<PatchPackage> bagContents = new ArrayList<PatchPackage>();
  private PatchPackage primaryPatchPackage;
  // patch ID -> (OS user -> location the patch is staged at for that user)
  private final Map<String, Map<String, String>> userPatchLocationMapForPatchID =
      new HashMap<String, Map<String, String>>();

  protected abstract boolean shouldAddToBag(PatchPackage p);

  /** Adds a package the bag takes; the first one is the primary patch package unless one was set. */
  public void add(PatchPackage p) {
    if (shouldAddToBag(p)) {
      bagContents.add(p);
      if (primaryPatchPackage == null) {
        primaryPatchPackage = p;
      }
    }
  }

  public PatchPackage getPrimaryPatchPackage() {
    return primaryPatchPackage;
  }

  public void setPrimaryPatchPackage(PatchPackage primaryPatchPackage) {
    this.primaryPatchPackage = primaryPatchPackage;
  }

  public List<PatchPackage> getBagContents() {
    return bagContents;
  }

  /** The generic patches of the bag and the sub-patches of its bundles, in bag order. */
  public List<GenericPatch> getAllPatches() {
    List<GenericPatch> patches = new ArrayList<GenericPatch>();
    for (PatchPackage p : bagContents) {
      if (p instanceof Bundle) {
        patches.addAll(((Bundle) p).getSubPatches());
      } else if (p instanceof GenericPatch) {
        patches.add((GenericPatch) p);
      }
    }
    return patches;
  }

  public List<GenericPatch> getGenericPatches() {
    return contentsOfType(GenericPatch.class);
  }

  public List<PatchBundle> getBundlePatches() {
    return contentsOfType(PatchBundle.class);
  }

  public List<EngineeredSystemPatch> getEngineeredSystemPatches() {
    return contentsOfType(EngineeredSystemPatch.class);
  }

  /** The patches (as getAllPatches) whose applicable targets include applicabilityTarget, ignoring case. */
  public List<GenericPatch> getPatchesForTargetType(String applicabilityTarget) {
    List<GenericPatch> patches = new ArrayList<GenericPatch>();
    for (GenericPatch p : getAllPatches()) {
      if (p.getApplicableTargets() != null) {
        for (String target : p.getApplicableTargets()) {
          if (target.equalsIgnoreCase(applicabilityTarget)) {
            patches.add(p);
            break;
          }
        }
      }
    }
    return patches;
  }

  /** The IDs of getAllPatches, comma-separated. */
  public String getPatchesListAsString() {
    StringBuilder ids = new StringBuilder();
    for (GenericPatch p : getAllPatches()) {
      if (ids.length() > 0) {
        ids.append(",");
      }
      ids.append(p.getPatchID());
    }
    return ids.toString();
  }

  public Map<String, Map<String, String>> getUserPatchLocationMapForPatchID() {
    return userPatchLocationMapForPatchID;
  }

  /**
   * Completes the patches of the bag with ID patchId (made from the ID alone, as for a rollback by ID) with what
   * OPatch reported of them: the applicable targets are added, and a singleton takes the SQL flag and unique ID.
   */
  public void updatePatchPackage(String patchId, OPatchPatchInfo info, List<String> applicableTargets)
      throws PatchPackageException {
    boolean found = false;
    for (GenericPatch p : getAllPatches()) {
      if (!patchId.equals(p.getPatchID())) {
        continue;
      }
      found = true;
      List<String> targets = new ArrayList<String>();
      if (p.getApplicableTargets() != null) {
        targets.addAll(p.getApplicableTargets());
      }
      for (String target : applicableTargets) {
        if (target != null && !targets.contains(target)) {
          targets.add(target);
        }
      }
      p.setApplicableTargets(targets);
      if (p instanceof OPatchSingleton) {
        ((OPatchSingleton) p).setSqlPatch(info.isSQLPatch());
        ((OPatchSingleton) p).setUPI(info.getUniquePatchID());
      }
    }
    if (!found) {
      throw new PatchPackageException("Patch " + patchId + " is not in the patch bag.");
    }
  }

  private <T> List<T> contentsOfType(Class<T> type) {
    List<T> result = new ArrayList<T>();
    for (PatchPackage p : bagContents) {
      if (type.isInstance(p)) {
        result.add(type.cast(p));
      }
    }
    return result;
  }
}
