/*
 * Keeps a session-scoped record of which patches were analyzed for which home, host and target
 * type, persists it to a hidden XML file, and pushes each record into the patch planner's patches
 * bag. A single shared instance is reached through getInstance. initialize must run first, because
 * it creates or reloads the store that the other instance methods use. It keeps the file's entries
 * when the session ID matches and otherwise starts empty. updateAnalyzedPatchDetails then adds
 * entries, updates the bag for each and rewrites the file, while updatePatchPackage replays every
 * stored entry into the bag, for example after a reload.
 */
package com.oracle.glcm.patch.auto.db.framework.idprocessor;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.patchtarget.PatchApplicableTarget;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.patchsdk.PatchPackageException;
import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class PatchIDProcessor {
  private static final String ANALYZED_PATCHID_DETAILS_XML = ".analyzed_patchid_details.xml";
  /**
   * Cached path of the XML file, computed on first use by getAnalyzedPatchInfoFile.
   */
  private String patchingInfoLoc = null;
  /**
   * Null until initialize runs; every update, replay and save goes through it.
   */
  private AnalyzedPatchInfoStore patchInfoStore;
  private final Logger _logger = Logger.getLogger(PatchIDProcessor.class.getName());

  private PatchIDProcessor() {
  }

  /**
   * The holder class is initialized on the first call, so the instance is created lazily and once,
   * under the JVM's class-initialization locking.
   */
  public static PatchIDProcessor getInstance() {
    return PatchIDProcessor.Loader._handler;
  }

  /**
   * Synchronized so concurrent calls do not interleave their writes to the store and the file.
   * Every patch in the list is recorded under one key built from the target's home location, host
   * name and type. The store drops a patch already recorded for an equal key, but the bag is still
   * updated for it. save runs once after the loop, so the file is rewritten once per call, even
   * for an empty list.
   */
  public synchronized void updateAnalyzedPatchDetails(PatchTarget patchTarget, List<OPatchPatchInfo> patchInfoDetails) {
    PatchApplicableTarget patchApplicableTarget = new PatchApplicableTarget();
    patchApplicableTarget.setHome(patchTarget.getHome().getLocation());
    patchApplicableTarget.setHost(patchTarget.getHost().getHost());
    patchApplicableTarget.setTargetType(patchTarget.getType());
    Iterator patchIterator = patchInfoDetails.iterator();

    while (patchIterator.hasNext()) {
      OPatchPatchInfo patchDetails = (OPatchPatchInfo) patchIterator.next();
      this._logger.fine("Storing analyzed patch info " + patchDetails.toString() + " for target " + patchTarget.toString());
      this.patchInfoStore.storePatchInformation(patchApplicableTarget, patchDetails);
      this.updatePatchPackage(patchApplicableTarget, patchDetails);
    }

    this.save();
  }

  /**
   * A file that cannot be unmarshalled sends control to the catch, which starts a new empty store.
   * When the file holds another session's ID, its entries are discarded and the file is deleted,
   * so the existence check below recreates it empty.
   */
  public void initialize(String sessionID) {
    String summaryFileName = this.getAnalyzedPatchInfoFile();

    try {
      JAXBContext jaxbContext = JAXBContext.newInstance(new Class[]{AnalyzedPatchInfoStore.class});
      Unmarshaller jaxbMarshaller = jaxbContext.createUnmarshaller();
      this.patchInfoStore = (AnalyzedPatchInfoStore) jaxbMarshaller.unmarshal(new File(summaryFileName));
      if (!sessionID.equals(this.patchInfoStore.getSessionID())) {
        this.patchInfoStore.clear();
        if ((new File(summaryFileName)).exists()) {
          (new File(summaryFileName)).delete();
        }
      }
    } catch (JAXBException | IllegalArgumentException e) {
      this.patchInfoStore = new AnalyzedPatchInfoStore();
    }

    // A new file is created with the same owner as oraInst.loc under the planner's Oracle home.
    if (!(new File(summaryFileName)).exists()) {
      String crsOwner = OUIDriver.checkFileOwner(new File(PatchPlanner.getInstance().getOPlanEnv().getOracleHome(), "oraInst.loc"));
      DBPatchingUtil.createNewFile(summaryFileName, crsOwner, null);
    }

    // Runs last, so a reloaded or new store carries the current session ID before the next save.
    this.patchInfoStore.init(sessionID);
  }

  /**
   * Does nothing when no target is stored. Each target's list is a copy and the key set is a
   * concurrent view, so entries stored meanwhile do not break the loops. A failure for one patch
   * is logged inside the helper, and the remaining patches are still processed.
   */
  public void updatePatchPackage() {
    if (this.patchInfoStore.size() > 0) {
      Set<PatchApplicableTarget> targetList = this.patchInfoStore.getPatchTargetList();
      Iterator targetIterator = targetList.iterator();

      while (targetIterator.hasNext()) {
        PatchApplicableTarget target = (PatchApplicableTarget) targetIterator.next();
        CopyOnWriteArrayList<OPatchPatchInfo> applicablePatchLiist = this.patchInfoStore.getListofAppliedPatches(target);
        Iterator patchIterator = applicablePatchLiist.iterator();

        while (patchIterator.hasNext()) {
          OPatchPatchInfo patchDetails = (OPatchPatchInfo) patchIterator.next();
          this._logger.fine("Updating analyzed patch info " + patchDetails.toString() + " for target " + target.toString());
          this.updatePatchPackage(target, patchDetails);
        }
      }
    }

  }

  /**
   * Marshals the whole store over the file with indented output. A JAXB failure is logged and
   * printed, not thrown, so callers continue with the in-memory store, which may then differ from
   * the file.
   */
  private void save() {
    try {
      JAXBContext jaxbContext = JAXBContext.newInstance(new Class[]{AnalyzedPatchInfoStore.class});
      Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
      jaxbMarshaller.setProperty("jaxb.formatted.output", Boolean.valueOf(true));
      String summaryFileName = this.getAnalyzedPatchInfoFile();
      jaxbMarshaller.marshal(this.patchInfoStore, new File(summaryFileName));
      this._logger.fine("Saved file successfully :: " + summaryFileName);
    } catch (JAXBException e) {
      this._logger.fine(e.getLocalizedMessage());
      e.printStackTrace();
    }

  }

  /**
   * The path is built once, from the OPatchAuto home, then the session-info constant, then the
   * file name. If the home cannot be resolved, it falls back to the same file name in a tmp
   * directory under the file-system root. Later calls reuse whichever path was chosen.
   */
  public String getAnalyzedPatchInfoFile() {
    if (this.patchingInfoLoc == null) {
      try {
        String baseLoc = OPatchAutoHelper.getOPatchAutoHome();
        this.patchingInfoLoc = baseLoc + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO + ".analyzed_patchid_details.xml";
      } catch (OPatchAutoException e) {
        this.patchingInfoLoc = File.separator + "tmp" + File.separator + ".analyzed_patchid_details.xml";
      }
    }

    this._logger.finer("Analyzed patch info file " + this.patchingInfoLoc);
    return this.patchingInfoLoc;
  }

  /**
   * Wraps the single mapped target type in a list and hands the patch to the bag under its patch
   * ID. A PatchPackageException is logged as severe and swallowed, so one failing patch does not
   * stop the caller's loop.
   */
  private void updatePatchPackage(PatchApplicableTarget target, OPatchPatchInfo patchInfo) {
    PatchPackagesBag bag = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag();

    try {
      ArrayList<String> applicableTargetList = new ArrayList<>();
      applicableTargetList.add(this.getTarget(target.getTargetType()));
      bag.updatePatchPackage(patchInfo.getPatchID(), patchInfo, applicableTargetList);
      this._logger.finer("Updated patch package bag for patch ID=" + patchInfo.getPatchID());
    } catch (PatchPackageException e) {
      this._logger.severe(e.getLocalizedMessage());
    }

  }

  /**
   * Maps the stored target type to the planner's applicability name: crs to crs, siha to siha,
   * sidb to sidb, and rac, rac-shared or rac-nonshared to rac. For example, rac-shared is not crs
   * and the negated test is false, so the else branch picks rac. Any other type returns null.
   */
  private String getTarget(String targetType) {
    String applicableTarget = null;
    if (targetType.equals("crs")) {
      applicableTarget = CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.crs.toString();
    } else if (!targetType.equals("rac") && !targetType.equals("rac-shared") && !targetType.equals("rac-nonshared")) {
      if (targetType.equals("siha")) {
        applicableTarget = CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.siha.toString();
      } else if (targetType.equals("sidb")) {
        applicableTarget = CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.sidb.toString();
      }
    } else {
      applicableTarget = CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.rac.toString();
    }

    this._logger.finer("Applicable target type=" + applicableTarget);
    return applicableTarget;
  }

  private static class Loader {
    static PatchIDProcessor _handler = new PatchIDProcessor();

    private Loader() {
    }
  }
}
