/*
 * Runs TopologyCreator in its own JVM against a prepared single-host layout, then reads back the
 * configuration it writes under /tmp to see which Oracle home paths it captured. The layout's Grid
 * home and oratab location are passed as system properties. The first argument, apply or rollback,
 * decides which of the two fixed files is checked. Both files are deleted before and after each
 * test, so a file left by an earlier run cannot satisfy the assertions.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.Fixtures;

import dbmodel.SystemInstance;
import dbmodel.common.OracleHome;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TopologyCreatorTest {

  /**
   * Fixed paths outside the temporary directory, so they outlive the test; an apply run is checked
   * against the first and a rollback run against the second.
   */
  private static final File APPLY = new File("/tmp/opatch_gi_apply_config.xml");
  private static final File ROLLBACK = new File("/tmp/opatch_gi_rollback_config.xml");

  @TempDir
  Path dir;
  private Path m;
  private List<String> props;

  @BeforeEach
  void machine() throws Exception {
    m = Fixtures.machine(dir.resolve("m"), "siha");
    props = Arrays.asList("-DOPatch.ORACLE_HOME=" + m.resolve("grid"), "-Doratab.location=" + m.resolve("oratab"));
    APPLY.delete();
    ROLLBACK.delete();
  }

  @AfterEach
  void cleanUp() {
    APPLY.delete();
    ROLLBACK.delete();
  }

  /**
   * Collects the path of every home in the written configuration into a sorted set, so the
   * comparison ignores the order homes are written in and any duplicates.
   */
  private TreeSet<String> homes(File config) throws Exception {
    TreeSet<String> paths = new TreeSet<String>();
    for (OracleHome oh : new SystemInstance().readFile(config).getAllHomes()) {
      paths.add(oh.getPath());
    }
    return paths;
  }

  @Test
  void capturesTheNamedHomesForTheSession() throws Exception {
    // Both homes go in one comma-separated -oh value, and both must appear in the apply file; the
    // output must also name the systemconfig folder under the Grid home.
    Fixtures.Run r = Fixtures.java(props, TopologyCreator.class, "apply",
        "-oh", m.resolve("grid") + "," + m.resolve("dbhome_1"), "-invPtrLoc", m.resolve("oraInst.loc").toString());
    assertEquals(0, r.exitCode, r.out);
    assertTrue(r.out.contains(m.resolve("grid/cfgtoollogs/opatchautodb/systemconfig").toString()), r.out);
    assertEquals(new TreeSet<String>(Arrays.asList(m.resolve("dbhome_1").toString(), m.resolve("grid").toString())),
        homes(APPLY));
  }

  @Test
  void databaseNamesBecomeTheirHomes() throws Exception {
    String inv = m.resolve("oraInst.loc").toString();
    // Only a database name is given, so the rollback file must hold exactly one home, dbhome_1,
    // the one orcl is expected to run from.
    Fixtures.Run r = Fixtures.java(props, TopologyCreator.class, "rollback", "-database", "orcl", "-invPtrLoc", inv);
    assertEquals(0, r.exitCode, r.out);
    assertEquals(new TreeSet<String>(Arrays.asList(m.resolve("dbhome_1").toString())), homes(ROLLBACK));
  }
}
