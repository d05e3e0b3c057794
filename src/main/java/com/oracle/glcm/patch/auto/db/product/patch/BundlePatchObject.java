/*
 * Loads one or more patch packages into a PatchPackagesBag, either by patch ID or from directories
 * on disk. It then sorts the patches for the crs and rac targets into CRS and database groups,
 * each with a list of locations and a list of IDs. The constructor does all the work: it picks the
 * loading path from PatchInfo, fills the bag, asks the bag for each target's patches, and flattens
 * composites into their singleton sub-patches. The getters then expose the bag and the lists;
 * location lists are returned live and ID lists as copies.
 */
package com.oracle.glcm.patch.auto.db.product.patch;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.db.framework.sdk.intg.PatchPlanIntgFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackageFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.product.intg.DBPatchPlanIntgFactory;
import com.oracle.glcm.patch.auto.session.PatchInfo;

import dbmodel.patchmodel.Bundle;
import dbmodel.patchmodel.CompositePatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.GenericSingletonPatch;
import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchPackage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbsysmodel.patchsdk.PatchPackageException;
import oracle.opatch.opatchsdk.OPatchException;

public class BundlePatchObject {

  /**
   * Locations and IDs are appended in pairs, so index i of a location list and index i of its
   * matching ID list describe the same patch.
   */
  private List<File> dbPatchList = new ArrayList<File>();
  private List<File> crsPatchList = new ArrayList<File>();
  private List<String> dbPatchIDList  = new ArrayList<String>();
  private List<String> crsPatchIDList  = new ArrayList<String>();
  private PatchPackagesBag bag = null;
  /**
   * Target flags for processPatchForTargetType; any value other than CRS is handled as database.
   */
  private static final byte CRS = 0;
  private static final byte DATABASE = 1;

    public BundlePatchObject(PatchInfo patchInfo) throws IllegalAccessException, Exception
    {
      // A non-empty patch ID takes precedence, and the location fields of PatchInfo are then never
      // read.
      boolean isPatchID = !StringUtil.isNullOrEmpty(patchInfo.getPatchId());
      if (isPatchID)
      {
        createPatchBagForPatchID(patchInfo);
      }
      else
      {
        createPatchBagForPatchLocation(patchInfo);
      }
      List<GenericPatch> crsPatches = new ArrayList<GenericPatch>();
      List<GenericPatch> racPatches = new ArrayList<GenericPatch>();
      // Only crs and rac patches are collected: crs ones go to the CRS lists and rac ones to the
      // database lists; patches for other targets such as sidb or siha are left out of all four
      // lists.
      crsPatches = bag.getPatchesForTargetType(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.crs.toString());
      racPatches = bag.getPatchesForTargetType(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.rac.toString());
      processPatchForTargetType(crsPatches, CRS);
      processPatchForTargetType(racPatches, DATABASE);
    }

    /**
     * Builds the bag from a comma-separated ID string; for example "111,222" gives two
     * getPatchPackage calls, each result added to the bag in that order.
     */
    private void createPatchBagForPatchID(PatchInfo patchInfo) throws IOException, PatchPackageException,
                                                                      OPatchException
    {
      // A new factory and bag are created here, so the bag field is replaced rather than extended.
      PatchPlanIntgFactory intgFactory = new DBPatchPlanIntgFactory();
      PatchPackageFactory ppf = PatchPackageFactory.getInstance(intgFactory);
      bag = ppf.getPatchPackageBagInstance();
      String[] patchIDList = patchInfo.getPatchId().split(",");
      for (String patchID: patchIDList)
      {
        PatchPackage patchPkg =ppf.getPatchPackage(patchID,"", null, false);
        bag.add(patchPkg);
      }
    }

    /**
     * With a base directory, each immediate subdirectory is handled as one patch and plain files
     * are skipped by FilterPatchDirectories; otherwise the single patch location is used as the
     * only patch directory.
     */
    private void createPatchBagForPatchLocation(PatchInfo patchInfo) throws IOException, PatchPackageException,
                                                                            OPatchException
    {
      boolean isPhBaseDir = !StringUtil.isNullOrEmpty(patchInfo.getPatchBaseDirectory());
      File[] patchDir_list = null;
      if (isPhBaseDir)
      {
        File parent_directory = new File(patchInfo.getPatchBaseDirectory());
        patchDir_list = parent_directory.listFiles(new FilterPatchDirectories());
      }
      else
      {
        patchDir_list = new File[]{new File(patchInfo.getPatchLocation())};
      }

      PatchPlanIntgFactory intgFactory = new DBPatchPlanIntgFactory();
      PatchPackageFactory ppf = PatchPackageFactory.getInstance(intgFactory);
      bag = ppf.getPatchPackageBagInstance();
      for (File patch_dir : patchDir_list)
      {
        // The canonical path resolves relative segments and links before the package is read from
        // it.
        String subPatchLoc = patch_dir.getCanonicalPath();
        prcoessPatch(subPatchLoc, ppf);
      }
    }

    /**
     * Reads the package in a directory and gathers its singleton members: the sub-patches of a
     * Bundle or CompositePatch, or the patch itself for an OPatchSingleton. It then adds the
     * package to the bag and checks every member location. Any other package type is rejected
     * before anything reaches the bag.
     */
    private void prcoessPatch(String patchLoc, PatchPackageFactory ppf) throws PatchPackageException, OPatchException
    {
      List<GenericPatch> singles = new ArrayList<GenericPatch>();
      PatchPackage pp = ppf.getPatchPackageFromDir(new File(patchLoc));
      if (pp instanceof Bundle)
      {
        singles.addAll(((Bundle)pp).getSubPatches());
      }
      else if (pp instanceof CompositePatch)
      {
        singles.addAll(((CompositePatch)pp).getSubPatches());
      }
      else if (pp instanceof OPatchSingleton)
      {
        singles.add((GenericPatch)pp);
      }
      else{
        throw new PatchPackageException("Invalid patch type");
      }
      // The bag gets the package before the member checks; a failing check then ends construction
      // through the exception.
      bag.add(pp);

      // The first member whose location is not on disk stops processing with a
      // PatchPackageException naming that location.
      for (int i = 0; i < singles.size(); i++) {
        GenericPatch ent = singles.get(i);
        String memLoc = ent.getPatchLocation();
        if (!(new File(memLoc)).exists()) {
          throw new PatchPackageException("The location \"" + memLoc + "\" of sub patch does not exist.");
        }
      }
    }

  /**
   * Flattens composites: a CompositePatch adds one entry per sub-patch and any other patch adds
   * itself. For example, a composite with sub-patches A and B under CRS appends A and B to
   * crsPatchList and their IDs to crsPatchIDList, in that order.
   */
  private void processPatchForTargetType(List<GenericPatch> targetPatches, byte targetType) throws OPatchException 
  {
    for (int i = 0; i < targetPatches.size(); i++) {
      GenericPatch patch = targetPatches.get(i);
      if (patch instanceof CompositePatch) {
        CompositePatch comp = (CompositePatch)patch;
        List<GenericSingletonPatch> cpatches = comp.getSubPatches();
        // This for loop has no braces; its body is the whole if/else below, so the target test
        // runs once per sub-patch.
        for (GenericSingletonPatch singlePatch: cpatches)
        if (targetType == CRS) 
        {
          crsPatchList.add(new File(singlePatch.getPatchLocation()));
          crsPatchIDList.add(singlePatch.getPatchID());
        }
        else 
        {
          dbPatchList.add(new File(singlePatch.getPatchLocation()));
          dbPatchIDList.add(singlePatch.getPatchID());
        }
      } 
      else 
      {
        if (targetType == CRS) 
        {
          crsPatchList.add(new File(patch.getPatchLocation()));
          crsPatchIDList.add(patch.getPatchID());
        }
        else
        {
          dbPatchList.add(new File(patch.getPatchLocation()));
          dbPatchIDList.add(patch.getPatchID());
        }
      }
    }
  }
  
  public PatchPackagesBag getPatchPackagesBag(){
    return bag;
  }
  
  /**
   * Holds the rac-target patches; the list itself is returned, so changes made by the caller show
   * up in this object.
   */
  public List<File> getRACPatchList() {
    return dbPatchList;
  }

  public List<File> getCRSPatchList() {
    return crsPatchList;
  }
  
  /**
   * Returns a copy, so changes by the caller do not reach crsPatchIDList.
   */
  public List<String> getCRSPatchIDList()
  {
    ArrayList<String> patchList = new ArrayList<String>();
    patchList.addAll(crsPatchIDList);
    return patchList;
  }
  
  public List<String> getDBPatchIDList()
  {
    ArrayList<String> patchList = new ArrayList<String>();
    patchList.addAll(dbPatchIDList);
    return patchList;
  }
  /*
   * Function to print the patch details.
   * @return the patch details
   */
  @Override
  public String toString() {
    StringBuffer patchDetails =
      new StringBuffer("\n Details of the patch selected for patching " +
                       "as follows:\n");

    // Each section is written only for a non-empty list; with both lists empty just the header
    // line is returned.
    if (crsPatchList != null && crsPatchList.size() > 0)
    {
      patchDetails.append("CRS patches:\n");
        for (File patchLoc : crsPatchList) 
        {
          patchDetails.append(patchLoc.getAbsolutePath() +"\n");
        }
    }
    
    if (dbPatchList != null && dbPatchList.size() > 0)
    {
      patchDetails.append("Database patches:\n");
      for (File patchLoc : dbPatchList) 
      {
        patchDetails.append(patchLoc.getAbsolutePath() +"\n");
      }
    }

    return patchDetails.toString();
  }
}
