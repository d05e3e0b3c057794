/*
 * Builds a machine tree with Fixtures.machine and writes the parent record that a -dg child
 * session leaves. It then registers a session store in-process and runs SessionStoreHandler's main
 * against the local session file to check its exit codes.
 */
package com.oracle.glcm.patch.auto.db.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.Fixtures;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionStoreHandlerTest {

  @TempDir
  Path dir;

  /** A parent's mapping and resume from another home are in ResumeJobTest; here what else the main answers. */
  @Test
  void verifiesALocalSessionAndRefusesAnUnknownParent() throws Exception {
    Path home = Fixtures.machine(dir.resolve("m"), "siha").resolve("grid");
    // The session files are read from and written to this folder under the grid home.
    Path info = home.resolve("OPatch/auto/dbsessioninfo");
    // what a -dg child session records (DBCommonSupport): the parent's file, then the store
    Files.write(info.resolve("parentSDBSessionInfoFile.txt"),
        "PARENT1\ncathost\n/u01/app/cat\n".getBytes(StandardCharsets.UTF_8));
    // The in-process call runs with OPatch.ORACLE_HOME pointing at the prepared home. The old
    // value is put back afterwards, or cleared when there was none, so other tests in the JVM see
    // the property unchanged.
    String old = System.setProperty("OPatch.ORACLE_HOME", home.toString());
    try {
      // Creates the local session file for PARENT1 and LOCAL1 that the runs below are given.
      new SessionStoreHandler().addSessionStore("PARENT1", "LOCAL1", true);
    } finally {
      if (old == null) {
        System.clearProperty("OPatch.ORACLE_HOME");
      } else {
        System.setProperty("OPatch.ORACLE_HOME", old);
      }
    }
    // The runs below get the home as a -D property, because the System.setProperty above does not
    // reach them.
    List<String> props = Collections.singletonList("-DOPatch.ORACLE_HOME=" + home);
    // The local session file is named after this host, as Fixtures.localHost gives it.
    String local = info.resolve("localSessionInfoFile_" + Fixtures.localHost() + ".txt").toString();

    // verify with a different session id still succeeds with exit code 0.
    assertEquals(0, Fixtures.java(props, SessionStoreHandler.class, local, "verify", "LOCAL2").exitCode);
    // PARENT2 matches no recorded parent, so the run must end with exit code 2 and show published
    // message 72069.
    Fixtures.Run unknown = Fixtures.java(props, SessionStoreHandler.class, local, "PARENT2");
    assertEquals(2, unknown.exitCode, unknown.out);
    assertTrue(unknown.out.contains(Fixtures.published(false, "72069")), unknown.out);
  }
}
