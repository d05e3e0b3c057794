package com.oracle.glcm.patch.auto.db.integration.model.productsupport.patch;

import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.patch.BundlePatchObject;
import com.oracle.glcm.patch.auto.session.PatchInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This class stores information about the patches to be applied
 * on the Oracle Product deployment.
 * </p>
 */
public class PatchInformationInitializer
{

  private static PatchInformationInitializer _instance    = null;
  private static final Logger                _log         =
                                                   Logger.getLogger(PatchInformationInitializer.class.getName());

  private BundlePatchObject                  bundlePatchObj;

  private PatchInformationInitializer()
  {

  }

  /**
   * This method creates/returns singleton object of this class
   * @return PatchInformationInitializer object
   */
  public static PatchInformationInitializer getInstance()
  {
    if (_instance == null)
    {
      _instance = new PatchInformationInitializer();
    }
    return _instance;
  }


  /**
   * This method creates patch information from the 
   * PatchInfo object provided
   * @param patchInfo
   * @return PatchPackagesBag object
   * @throws PatchCollectionException
   */
  public PatchPackagesBag createPatch(PatchInfo patchInfo) throws PatchCollectionException
  {
    bundlePatchObj = null;
    try
    {
      bundlePatchObj = new BundlePatchObject(patchInfo);
    }
    catch (Exception e)
    {
      PatchCollectionException pce = new PatchCollectionException(e.getMessage());
      pce.setStackTrace(e.getStackTrace());
      throw pce;
    }
    if (_log.isLoggable(Level.FINEST))
    {
      _log.finest(bundlePatchObj.toString());
    }
    return bundlePatchObj.getPatchPackagesBag();
  }

  /**
   * Method to return the BundlePatchObject associated with this instance
   * @return
   */
  public BundlePatchObject getBundlePatchObject()
  {
    return bundlePatchObj;
  }

  /**
   * This method returns the list of patch packages for
   * the product type specified
   * @param productType
   * @return
   */
  public List<File> getPatchList(String productType)
  {
    List<File> patchList = new ArrayList<File>();
    if (bundlePatchObj != null)
    {
      if (productType.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()) || productType.equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue()))
      {
        patchList = bundlePatchObj.getCRSPatchList();
      }
      else
      {
        patchList = bundlePatchObj.getRACPatchList();
      }
    }
    return patchList;
  }

  /**
   * This method returns the list of patch IDs
   * for the product type specified
   * @param productType
   * @return
   */
  public List<String> getPatchIDList(String productType)
  {
    List<String> patchIDList = new ArrayList<String>();
    if (bundlePatchObj != null)
    {
      if (productType.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()) || productType.equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue()))
      {
        patchIDList = bundlePatchObj.getCRSPatchIDList();
      }
      else
      {
        patchIDList = bundlePatchObj.getDBPatchIDList();
      }
    }
    return patchIDList;
  }

}
