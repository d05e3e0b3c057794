/*
 * Tests that the PatchIDProcessor singleton fills in an ID-only patch in the planner's bag from
 * the patch info analyzed for one target. It fills in the targets, unique ID and SQL flag, and
 * writes them to its file. It must apply them again after re-initializing with the same session
 * id, but not with another. The file path comes from the processor rather than from tmp, so setUp
 * moves any existing file aside and tearDown restores it. Each idOnlyPatchInBag call resets the
 * planner and installs a new bag, so later steps act only on the newest patch object.
 */
package com.oracle.glcm.patch.auto.db.framework.idprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackageFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.RACProductType;
import com.oracle.glcm.patch.auto.db.product.intg.DBPatchPlanIntgFactory;
import com.oracle.glcm.patch.auto.session.PatchTargetImpl;
import com.oracle.glcm.patch.auto.topology.HomeImpl;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import dbmodel.patchmodel.OPatchSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rollback by patch ID: what OPatch reported for a target is stored (.analyzed_patchid_details.xml) and completes the
 * ID-only patches of the bag, in the session and again when it is resumed.
 */
public class PatchIDProcessorTest {

  @TempDir
  File tmp;
  private File file;
  private byte[] saved;

  @BeforeEach
  public void setUp() throws Exception {
    // Parent folders are created so that the restore in tearDown can write even when the file did
    // not exist.
    file = new File(PatchIDProcessor.getInstance().getAnalyzedPatchInfoFile());
    file.getParentFile().mkdirs();
    // Keeps the earlier contents, or null when there was no file, then deletes it so the test
    // starts with nothing stored.
    saved = file.exists() ? Files.readAllBytes(file.toPath()) : null;
    file.delete();
  }

  @AfterEach
  public void tearDown() throws Exception {
    // Deletes what the test wrote, then writes back the saved bytes only if a file existed
    // beforehand.
    file.delete();
    if (saved != null) {
      Files.write(file.toPath(), saved);
    }
  }

  /** A new planner whose bag holds patch 29999991 by ID only, as BundlePatchObject makes it for -id. */
  private OPatchSingleton idOnlyPatchInBag() throws Exception {
    Fixtures.freshPlanner(new File(tmp, "log"));
    PatchPackageFactory ppf = PatchPackageFactory.getInstance(new DBPatchPlanIntgFactory());
    PatchPackagesBag bag = ppf.getPatchPackageBagInstance();
    // An empty location and a null third argument give a patch known only by its ID. The cast
    // expects the factory to return a singleton for this call.
    OPatchSingleton patch = (OPatchSingleton) ppf.getPatchPackage("29999991", "", null, false);
    bag.add(patch);
    // Puts the bag into the planner environment, where the processor finds the ID-only patches to
    // complete.
    PatchPlanner.getInstance().getOPlanEnv().setPatchesBag(bag);
    return patch;
  }

  @Test
  public void storesAnalyzedPatchForTargetAndCompletesBagOnResume() throws Exception {
    OPatchSingleton patch = idOnlyPatchInBag();
    // Before any analysis the ID-only patch has no targets.
    assertEquals(Collections.emptyList(), patch.getApplicableTargets());
    PatchIDProcessor processor = PatchIDProcessor.getInstance();
    processor.initialize("session-1");

    HostImpl host = new HostImpl();
    host.setHost("node1.example.com");
    HomeImpl home = new HomeImpl();
    home.setLocation("/u01/app/db");
    home.setHost(host);
    OPatchPatchInfo info = new OPatchPatchInfo();
    info.setPatchID("29999991");
    info.setUniquePatchID("25405995");
    info.setSQLPatch(true);
    // A RAC product target on node1's home. The assertions below expect the patch to gain target
    // type rac, plus the unique ID and SQL flag of the matching info.
    processor.updateAnalyzedPatchDetails(new PatchTargetImpl(home, new RACProductType()), Arrays.asList(info));

    assertEquals(Arrays.asList("rac"), patch.getApplicableTargets());
    assertEquals("25405995", patch.getUPI());
    assertEquals(Boolean.TRUE, patch.getSqlPatch());
    assertTrue(file.length() > 0, "stored in " + file);

    // resume: a new bag with the ID-only patch is completed from the file
    OPatchSingleton resumed = idOnlyPatchInBag();
    // Same session id as the stored details, so updatePatchPackage completes the new bag's patch
    // from the file.
    processor.initialize("session-1");
    processor.updatePatchPackage();
    assertEquals(Arrays.asList("rac"), resumed.getApplicableTargets());
    assertEquals("25405995", resumed.getUPI());

    // another session does not take them over
    OPatchSingleton other = idOnlyPatchInBag();
    // A different session id leaves the new patch untouched: no targets and a null UPI.
    processor.initialize("session-2");
    processor.updatePatchPackage();
    assertEquals(Collections.emptyList(), other.getApplicableTargets());
    assertNull(other.getUPI());
  }
}
