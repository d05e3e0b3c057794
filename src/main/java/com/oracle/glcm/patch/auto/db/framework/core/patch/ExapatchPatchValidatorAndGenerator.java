/*
 * Builds GenericSingletonPatch objects tagged with the EXAPATCH tool. The location-only generate
 * requires an existing directory and marks the patch an Exalogic one-off. The two-argument
 * overload adds converted applicable targets on top of that. The three-argument overload skips the
 * directory check and the patch type, and sets the ID instead. The map-based generate sets only
 * the type and tool, and both validity checks return true.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.patchmodel.GenericSingletonPatch;
import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchPackage;
import dbmodel.patchmodel.PatchType;
import dbmodel.patchmodel.PatchingTool;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.dbsysmodel.patchsdk.PatchPackageException;
import oracle.dbsysmodel.patchsdk.PatchValidatorAndGenerator;

public class ExapatchPatchValidatorAndGenerator implements PatchValidatorAndGenerator
{
  static Logger logger = Logger.getLogger(ExapatchPatchValidatorAndGenerator.class.getName());

  @Override
  public boolean isPatchValid(String patchLocation) throws PatchPackageException
  {
    assert (patchLocation != null);
    // what all would constitute the valid plugin.
    return true;
  }

  /**
   * getMethod sees only public methods, inherited ones included. Only NoSuchMethodException maps
   * to false; any other exception propagates.
   */
  public boolean isMethodValid(Class className, String methodName, Class[] params)
  {
    try
    {
      className.getMethod(methodName, params);
      return true;
    }
    catch (NoSuchMethodException e)
    {
      return false;
    }
  }

  @Override
  public PatchPackage generate(String patchLocation) throws PatchPackageException
  {
    assert (patchLocation != null);

    File patchDir = new File(patchLocation);
    // check if the patch Dir exists.
    if (!patchDir.exists()) {
      throw new PatchPackageException("The given patchLocation " + patchLocation + " does not exist");
    }

    if (!patchDir.isDirectory()) {
      throw new PatchPackageException("The given patchLocation " + patchLocation + " does not represent a directory");
    }

    GenericSingletonPatch patch = new GenericSingletonPatch();
    patch.setPatchType(PatchType.EXALOGIC_ONEOFF);
    patch.setPatchTool(PatchingTool.EXAPATCH.toString());
    // this argument could be container or host path
    patch.setPatchLocation(patchLocation);
    return patch;
  }

  public GenericSingletonPatch generate(String patchLocation, List<String> applicableTargets) throws PatchPackageException
  {
    // The cast holds because the location-only generate always builds a GenericSingletonPatch; a
    // bad location throws before any targets are set.
    GenericSingletonPatch patch = (GenericSingletonPatch)generate(patchLocation);
    patch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));

    return patch;
  }

  public GenericSingletonPatch generate(String patchID, String patchLocation, List<String> applicableTargets)
  throws PatchPackageException
  {
    GenericSingletonPatch patch = new GenericSingletonPatch();
    // this argument could be container or host path
    patch.setPatchLocation(patchLocation);
    patch.setPatchID(patchID);
    // Target names are converted by the planner's applicability target into the list form OPlan
    // recognizes before being stored.
    patch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));

    patch.setPatchTool(getPatchTool());

    return patch;
  }

  /**
   * Static helper that converts and sets targets on an existing OPatch patch and returns that same
   * object. The return type implies OPatchSingleton is a GenericSingletonPatch.
   */
  public static GenericSingletonPatch addApplicabilityTargets(OPatchSingleton patch, List<String> applicableTargets)
  throws PatchPackageException
  {
    patch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));

    return patch;
  }

  @Override
  public String getPatchTool()
  {
    return PatchingTool.EXAPATCH.toString();
  }

  public boolean isPatchValid(Map params)
  {
    return true;
  }

  /**
   * No location or ID is set here; the map's contents are ignored.
   */
  public PatchPackage generate(Map params) throws PatchPackageException
  {
    GenericSingletonPatch patch = new GenericSingletonPatch();
    patch.setPatchType(PatchType.EXALOGIC_ONEOFF);
    patch.setPatchTool(PatchingTool.EXAPATCH.toString());

    return patch;
  }
}
