/*
 * Drives DBPatchingSummaryCreator through three instances: a child that stores entries, a parent
 * of the same session that reads and prints them, and a creator for a new session that prints
 * nothing. The summary file is at a fixed path on the machine, so setUp keeps a copy of any
 * existing file and tearDown deletes the test's file and restores that copy. System.out is
 * captured in setUp, because the report is read from there, and restored first in tearDown.
 */
package com.oracle.glcm.patch.auto.db.product.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.RACProductType;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.session.PatchTargetImpl;
import com.oracle.glcm.patch.auto.topology.HomeImpl;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The session summary is kept in /tmp/patchingsummary.xml: what one creator (a child opatchauto) stores, another one
 * of the same session (the parent) reads and reports at the end.
 */
public class DBPatchingSummaryCreatorTest {

  private final File file = new File(DBPatchingSummaryCreator.PATCHING_SUMMARY_FILE);
  private byte[] saved;
  private final PrintStream stdout = System.out;
  private final ByteArrayOutputStream reported = new ByteArrayOutputStream();

  @BeforeEach
  public void setUp() throws Exception {
    Fixtures.registerBundles();
    // saved is null when no file existed, and tearDown then leaves none behind.
    saved = file.exists() ? Files.readAllBytes(file.toPath()) : null;
    System.setOut(new PrintStream(reported, true, "UTF-8"));
  }

  @AfterEach
  public void tearDown() throws Exception {
    System.setOut(stdout);
    file.delete();
    if (saved != null) {
      Files.write(file.toPath(), saved);
    }
  }

  /**
   * Wraps a host name and a home location into a patch target of RAC product type; the report
   * shows it as "Host:<host>" followed by "rac Home:<path>".
   */
  private static PatchTarget racHome(String host, String home) {
    HostImpl h = new HostImpl();
    h.setHost(host);
    HomeImpl oh = new HomeImpl();
    oh.setLocation(home);
    oh.setHost(h);
    return new PatchTargetImpl(oh, new RACProductType());
  }

  @Test
  public void summaryStoredByOneCreatorIsGeneratedByAnother() throws Exception {
    DBPatchingSummaryCreator child = new DBPatchingSummaryCreator();
    // The parent below uses the same command and session id, so it reads what the child stored
    // instead of starting over.
    child.initializePatchingSummary(OPatchAutoCommand.apply, "session-1");
    PatchTarget target = racHome("node1", "/u01/app/db");
    // Two stores for the same target and summary id, with status 0 and then 1.
    child.storePatchingSummary(0, SummaryID.patching_analyze, target, "Patch 29999991 can be applied");
    child.storePatchingSummary(1, SummaryID.patching_analyze, target, "Patch 29999992 conflicts");
    child.storePatchingSummary(0, SummaryID.skipped_admin_policy_home_summary, Arrays.asList("policy db orcl"));
    // A config summary under the same id as the patching summary just stored.
    child.storeConfigSummary(0, SummaryID.skipped_admin_policy_home_summary, Arrays.asList("config line"));

    DBPatchingSummaryCreator parent = new DBPatchingSummaryCreator();
    parent.initializePatchingSummary(OPatchAutoCommand.apply, "session-1");
    // The config line comes first in the general summary, although it was stored after the
    // patching line.
    assertEquals(Arrays.asList("config line", "policy db orcl"),
        parent.getGeneralSummary(file.getPath(), SummaryID.skipped_admin_policy_home_summary));
    parent.generateSummary(OPatchAutoCommand.apply);

    String out = reported.toString("UTF-8");
    // the two stores for one target are one entry that keeps the failure
    assertTrue(out.contains("Host:node1\nrac Home:/u01/app/db\n"), out);
    assertTrue(out.contains("Patch 29999991 can be applied\nPatch 29999992 conflicts"), out);
    assertTrue(out.contains(OPatchAutoHelper.getPublishedMessage("72053")), out);
    // The printed report keeps the config-first order as well.
    assertTrue(out.indexOf("config line") < out.indexOf("policy db orcl"), out);

    // a new session starts from an empty file
    DBPatchingSummaryCreator next = new DBPatchingSummaryCreator();
    next.initializePatchingSummary(OPatchAutoCommand.apply, "session-2");
    // Output from the first session is cleared, so the next assertion sees only what the new
    // session prints.
    reported.reset();
    next.generateSummary(OPatchAutoCommand.apply);
    assertEquals("", reported.toString("UTF-8"));
  }
}
