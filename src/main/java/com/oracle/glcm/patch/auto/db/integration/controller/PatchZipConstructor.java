/*
 * Zips a patch directory inside an Oracle home on the first local host of a topology. createzip
 * picks that host and identifyHomeForZipCreation chooses the home, preferring SIHA or CRS. That
 * choice also records the home's shared flag on the RemoteContentTransferHandler singleton.
 * createZip then runs the home's perl with ZipUnzip.pl as the home owner and publishes the zip
 * path through the patch.zip.location system property.
 */
package com.oracle.glcm.patch.auto.db.integration.controller;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class PatchZipConstructor {

  private static final Logger _log = Logger.getLogger(PatchZipConstructor.class.getName());

  /**
   * Only the first host whose isRemote() is false is used, and the loop stops after it; with no
   * local host nothing is created. The command runs as the owner of oraInst.loc in the chosen
   * home, with the host's password.
   */
  public void createzip( Topology topology, String patchLocation ) throws OPatchAutoException {
    for ( Host host : topology.getHosts() ) {
      if (!host.isRemote()) {
        String homeForZipCreation = identifyHomeForZipCreation(host);
        String ohOwner = OUIDriver.checkFileOwner(new File(homeForZipCreation, "oraInst.loc"));
        createZip( patchLocation, homeForZipCreation, ohOwner, host.getPassword() );
        break;
      }
    }
  }

  /**
   * Returns the first home, in the set's iteration order, with a SIHA or CRS product type, or else
   * the first home of the set, so the host must have at least one home. As a side effect it sets
   * the handler's shared-location flag, which decides whether that handler serializes its
   * operations.
   */
  private String identifyHomeForZipCreation( Host host ) {
    String homeLocation = null;
    // prefer a SIHA or CRS home, otherwise fall back to the first home
    Set<Home> homes = host.getHomes();
    for (Home home : homes) {
      for (Iterator<ProductType> productIterator = home.getProductTypes().iterator(); productIterator.hasNext(); ) {
        ProductType productType = productIterator.next();
        if (productType.getType().equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue()) ||
            productType.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
          RemoteContentTransferHandler.getInstance().setSharedLocation(home.isSharedHome());
          homeLocation = home.getLocation();
          break;
        }
      }
      // Ends the outer loop as well once the inner break has found a home.
      if (!StringUtil.isNullOrEmpty(homeLocation)) {
        break;
      }
    }
    if (StringUtil.isNullOrEmpty(homeLocation)) {
      Home home = homes.iterator().next();
      RemoteContentTransferHandler.getInstance().setSharedLocation(home.isSharedHome());
      homeLocation = home.getLocation();
    }
    return homeLocation;
  }

  public void createZip( String patchLocation, String homeForZipCreation, String homeOwner, byte[] password ) throws OPatchAutoException {

    String pathForPatchCopy = getPathForPatchCopy(patchLocation, homeForZipCreation);
    File zipFilePath = new File(pathForPatchCopy);
    // The file is marked for deletion at JVM exit even when an existing zip is reused. The
    // property is set before the existence check, so the path is published in both cases.
    zipFilePath.deleteOnExit();
    System.setProperty("patch.zip.location", pathForPatchCopy);
    if (zipFilePath.exists()) {
      _log.info("Zip file already exists in specified path :: " + pathForPatchCopy );
      return;
    }

    // otherwise build the zip with the home's perl and ZipUnzip.pl script
    String perlPath =
      homeForZipCreation + File.separator + "perl" + File.separator + "bin" + File.separator + "perl";
    String scriptPath =
      homeForZipCreation + File.separator + "OPatch" + File.separator + "auto" + File.separator + "database" +
      File.separator + "bin" + File.separator + "ZipUnzip.pl zip ";

    // Builds perl ZipUnzip.pl zip followed by the quoted patch and zip paths; scriptPath already
    // ends in a space.
    String command = perlPath
                     + " " + scriptPath + PatchActionUtil.quoteForShell(patchLocation) + " " + PatchActionUtil.quoteForShell(pathForPatchCopy);
    GISystemCall.ExecReturn ret = GISystemCall.process(command, homeOwner, password);
    // The read-permission change runs before the zip result is checked, whatever that result was,
    // and its own result is ignored.
    GISystemCall.process("chmod +r " + PatchActionUtil.quoteForShell(pathForPatchCopy), homeOwner, password);

    if ( !ret.isOK() ) {
       throw new OPatchAutoException( "Failed to create zip from patch..." + ret.getErrorMessage(), new Object[] {} );
    }
    _log.info( "Zip creation completed." );
  }

  /**
   * Example: patchLocation /stage/12345 gives 12345.zip, appended after homeForZipCreation and the
   * OPATCH_AUTO_DBSESSIONINFO constant.
   */
  private String getPathForPatchCopy(String patchLocation, String homeForZipCreation) {
    String zipName = new File(patchLocation).getName() + ".zip";
    return new StringBuilder(homeForZipCreation)
        .append(DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO).append(zipName)
        .toString();
  }
}
