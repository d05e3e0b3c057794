/*
 * Tests that PatchingInformationStore records the successful patch locations of one target. A
 * later lookup must find them even when it differs in host case, uses the short host name, drops
 * the home's trailing slash, or has no type, but a different host must not. The store is a
 * singleton whose file path does not come from tmp. setUp therefore saves any existing file and
 * deletes it, and tearDown restores it.
 */
package com.oracle.glcm.patch.auto.db.framework.patchinfostore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.framework.patchtarget.PatchApplicableTarget;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The per-target store of applied patches (.patchinginfo.xml): the binary action stores with the topology's target
 * (full host name, type), the lsinventory check finds it with the model's short host name and no type.
 */
public class PatchingInformationStoreTest {

  @TempDir
  File tmp;
  private File file;
  private byte[] saved;

  @BeforeEach
  public void setUp() throws Exception {
    Fixtures.freshPlanner(new File(tmp, "log"));
    // Asked for after the planner reset, so the path matches the planner state the test uses.
    file = new File(PatchingInformationStore.getInstance().getPatchInfoFile());
    file.getParentFile().mkdirs();
    saved = file.exists() ? Files.readAllBytes(file.toPath()) : null;
    file.delete();
  }

  @AfterEach
  public void tearDown() throws Exception {
    file.delete();
    if (saved != null) {
      Files.write(file.toPath(), saved);
    }
  }

  private static PatchApplicableTarget target(String host, String home, String type) {
    PatchApplicableTarget t = new PatchApplicableTarget();
    t.setHost(host);
    t.setHome(home);
    t.setTargetType(type);
    return t;
  }

  @Test
  public void storesPatchesOfATargetAndFindsThemAcrossSessionsOfOneId() {
    PatchingInformationStore store = PatchingInformationStore.getInstance();
    store.initialize("session-1", "/stage/30000000");
    assertTrue(file.isFile(), "store file created: " + file);
    // Stored under the full host name, with a home ending in /.
    store.storePatchInformation(target("node1.example.com", "/u01/app/db/", "rac"),
        Arrays.asList("/stage/30000000/29999991", "/stage/30000000/29999992"));

    // NODE1 must match node1.example.com, and /u01/app/db must match /u01/app/db/. The stored
    // order of the locations is kept.
    PatchApplicableTarget lookup = target("NODE1", "/u01/app/db", null);
    assertEquals(Arrays.asList("/stage/30000000/29999991", "/stage/30000000/29999992"),
        store.getSuccessfulPatchList(lookup));
    // An unknown host yields an empty list, not null.
    assertEquals(Collections.emptyList(), store.getSuccessfulPatchList(target("node2", "/u01/app/db", null)));

    // a resumed session (same id) reads what was stored; a new session starts empty
    store.initialize("session-1", "/stage/30000000");
    assertEquals(2, store.getSuccessfulPatchList(lookup).size());
    // A new session id starts without the entries stored under session-1.
    store.initialize("session-2", "/stage/30000000");
    assertEquals(Collections.emptyList(), store.getSuccessfulPatchList(lookup));
  }
}
