/*
 * Runs OracleHomePatchLevelFinder in its own JVM with a home list whose second entry does not
 * exist. It checks that the run exits with 73, prints a message starting with OPATCHAUTO-72086 and
 * writes no object file at -OBJECTLOC.
 */
package com.oracle.glcm.patch.auto.db.product.patchlevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.Fixtures;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OracleHomePatchLevelFinderTest {

  @TempDir
  Path dir;

  @Test
  void anUnreadableHomeEndsWith72086() throws Exception {
    Path m = Fixtures.machine(dir.resolve("m"), "siha");
    Path obj = dir.resolve("homePatchLevel.obj");
    // The first home is a valid Grid home, so the failure can only come from the missing second
    // one.
    Fixtures.Run r = Fixtures.java(Collections.<String>emptyList(), OracleHomePatchLevelFinder.class,
        "-OHLIST=" + m.resolve("grid") + "," + dir.resolve("nohome"), "-OBJECTLOC=" + obj,
        "-INVPTRLOC=" + m.resolve("oraInst.loc"));
    assertEquals(73, r.exitCode, r.out);
    assertTrue(r.out.startsWith("OPATCHAUTO-72086: "), r.out);
    assertFalse(Files.exists(obj));
  }
}
