/*
 * Records, across a patching session, which patch locations were applied to each target, and
 * persists them to a hidden XML file so that a later run of the same session can read them back.
 * One shared instance is used. initialize must run before any store or read, because it loads or
 * creates the PatchingInformation that the other methods use. Each storePatchInformation call adds
 * locations and rewrites the file, while getSuccessfulPatchList reads from memory only.
 */
package com.oracle.glcm.patch.auto.db.framework.patchinfostore;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.patchtarget.PatchApplicableTarget;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class PatchingInformationStore {
  private PatchingInformation patchInformation;
  private String patchingInfoLoc = null;
  /**
   * Set by initialize and returned unchanged by getPatchLocation; it is not written to the XML
   * file.
   */
  private String patchLocation = null;
  private final Logger _logger = Logger.getLogger(PatchingInformation.class.getName());

  private PatchingInformationStore() {
  }

  /**
   * Created lazily and once through the holder class.
   */
  public static PatchingInformationStore getInstance() {
    return PatchingInformationStore.Loader._handler;
  }

  /**
   * PatchingInformation skips locations already recorded for this target. save runs once after the
   * loop, even when the list is empty.
   */
  public void storePatchInformation(PatchApplicableTarget target, List<String> patchList) {
    Iterator patchIterator = patchList.iterator();

    while (patchIterator.hasNext()) {
      String patchLocation = (String) patchIterator.next();
      this._logger.fine("Storing patch location " + patchLocation + "for target " + target.toString());
      this.patchInformation.storePatchInformation(target, patchLocation);
    }

    this.save();
  }

  /**
   * Reads the in-memory data, which includes entries reloaded by initialize when the file's
   * session matched.
   */
  public List<String> getSuccessfulPatchList(PatchApplicableTarget target) {
    List<String> appliedpatches = this.patchInformation.getSuccessfulPatchList(target);
    this._logger.fine("Successful patches for target " + target.toString() + appliedpatches);
    return appliedpatches;
  }

  /**
   * Overwrites the file with the full data. A JAXB failure is printed and not thrown, so the file
   * can lag behind memory.
   */
  private void save() {
    try {
      JAXBContext jaxbContext = JAXBContext.newInstance(new Class[]{PatchingInformation.class});
      Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
      jaxbMarshaller.setProperty("jaxb.formatted.output", Boolean.valueOf(true));
      String summaryFileName = this.getPatchInfoFile();
      jaxbMarshaller.marshal(this.patchInformation, new File(summaryFileName));
    } catch (JAXBException e) {
      e.printStackTrace();
    }

  }

  /**
   * Cached after the first call. Uses the OPatchAuto home plus the session-info constant, or a
   * .patchinginfo.xml in a tmp directory under the file-system root when that home is unavailable.
   */
  public String getPatchInfoFile() {
    if (this.patchingInfoLoc == null) {
      try {
        String baseLoc = OPatchAutoHelper.getOPatchAutoHome();
        this.patchingInfoLoc = baseLoc + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO + ".patchinginfo.xml";
      } catch (OPatchAutoException e) {
        this.patchingInfoLoc = File.separator + "tmp" + File.separator + ".patchinginfo.xml";
      }
    }

    return this.patchingInfoLoc;
  }

  /**
   * An unreadable file or a session mismatch leaves an empty store, and in the mismatch case the
   * old file is deleted. A missing file is then created with the same owner as oraInst.loc, and
   * the new session ID is set before anything is saved.
   */
  public void initialize(String sessionID, String patchLocation) {
    String summaryFileName = this.getPatchInfoFile();

    try {
      JAXBContext jaxbContext = JAXBContext.newInstance(new Class[]{PatchingInformation.class});
      Unmarshaller jaxbMarshaller = jaxbContext.createUnmarshaller();
      this.patchInformation = (PatchingInformation) jaxbMarshaller.unmarshal(new File(summaryFileName));
      if (!sessionID.equals(this.patchInformation.getSessionID())) {
        this.patchInformation.clear();
        if ((new File(summaryFileName)).exists()) {
          (new File(summaryFileName)).delete();
        }
      }
    } catch (JAXBException | IllegalArgumentException e) {
      this.patchInformation = new PatchingInformation();
    }

    if (!(new File(summaryFileName)).exists()) {
      String crsOwner = OUIDriver.checkFileOwner(new File(PatchPlanner.getInstance().getOPlanEnv().getOracleHome(), "oraInst.loc"));
      DBPatchingUtil.createNewFile(summaryFileName, crsOwner, null);
    }

    this.patchInformation.init(sessionID);
    this.patchLocation = patchLocation;
  }

  public String getPatchLocation() {
    return this.patchLocation;
  }

  private static class Loader {
    static PatchingInformationStore _handler = new PatchingInformationStore();

    private Loader() {
    }
  }
}
