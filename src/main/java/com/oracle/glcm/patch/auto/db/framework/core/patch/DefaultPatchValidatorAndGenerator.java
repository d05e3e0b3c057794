/*
 * Builds plain GenericPatch objects for sub-patches that OPatch does not handle, stamping each
 * with the NONOPATCH tool name and the location it is given. Both validity checks accept any
 * input, and both generate overloads produce the same kind of patch; one takes the location
 * directly and the other reads it from a parameter map.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.PatchPackage;
import dbmodel.patchmodel.PatchingTool;

import java.util.Map;

import oracle.dbsysmodel.patchsdk.PatchPackageException;
import oracle.dbsysmodel.patchsdk.PatchValidatorAndGenerator;

public class DefaultPatchValidatorAndGenerator implements PatchValidatorAndGenerator
{

  @Override
  public boolean isPatchValid(String patchLocationWhilePatching)
      throws PatchPackageException
  {
    assert (patchLocationWhilePatching != null);
    // what all would constitute the valid plugin.
    return true;
  }

  public PatchPackage generate(Map params) throws PatchPackageException
  {

    GenericPatch patch = new GenericPatch();
    // this argument could be container or host path
    patch.setPatchLocation((String)params.get("TOP_DIR_NAME"));
    patch.setPatchTool(getPatchTool());

    return patch;
  }
  
  @Override
  public PatchPackage generate(String patchLocationWhilePatching) throws PatchPackageException
  {
    assert (patchLocationWhilePatching != null);

    GenericPatch patch = new GenericPatch();
    // this argument could be container or host path
    patch.setPatchLocation(patchLocationWhilePatching);
    patch.setPatchTool(getPatchTool());

    return patch;
  }

  @Override
  public String getPatchTool()
  {
    // Both generate overloads call this, so a patch always reports the same tool string as the
    // generator that built it.
    return PatchingTool.NONOPATCH.toString();
  }

  public boolean isPatchValid(Map params)
  {
    return true;
  }
}
