/*
 * Applies the fixture patch to both homes of a single-host machine through the opatchauto stub
 * script and checks the outcome only through the files the run leaves. It reads both inventories
 * as listed by each home's opatch, the clusterware state file, and orcl's SQL patch registry. The
 * test is skipped unless run as root, and cleanUp removes the files the run writes to /tmp, which
 * lie outside the JUnit temp folder.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import static com.oracle.glcm.patch.auto.db.Fixtures.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.oracle.glcm.patch.auto.db.Fixtures;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * "opatchauto apply <patch> -oh <grid>,<db home>" on an Oracle Restart machine, started as opatchauto starts the
 * plug-in (stubs/bin/opatchauto: bootstrap programs, then the host launcher with DBProductSupport). The Grid home's
 * root scripts run as root, so the test needs root.
 */
class SihaApplyJobTest {

  @TempDir
  Path dir;

  @AfterEach
  void cleanUp() {
    // delete() just returns false for a file the run did not write.
    new File("/tmp/opatch_gi_apply_config.xml").delete();
    new File("/tmp/patchingsummary.xml").delete();
    new File("/tmp/OraDB12Home1_root_orcl.sql").delete();
  }

  @Test
  @Timeout(300)
  void appliesBundleToGridAndDatabaseHome() throws Exception {
    assumeTrue("root".equals(System.getProperty("user.name")), "Oracle Restart patching runs the root scripts");
    Path m = Fixtures.machine(dir.resolve("m"), "siha");
    Path patch = Fixtures.patch(m.resolve("patches"));
    String grid = m.resolve("grid").toString();
    String db = m.resolve("dbhome_1").toString();

    String out = run("bash", "stubs/bin/opatchauto", "apply", patch.toString(), "-oh", grid + "," + db,
        "-invPtrLoc", m.resolve("oraInst.loc").toString());

    assertTrue(out.contains("OPatchAuto successful."), out);
    String gridInventory = run(grid + "/OPatch/opatch", "lsinventory", "-oh", grid);
    String dbInventory = run(db + "/OPatch/opatch", "lsinventory", "-oh", db);
    // The Grid home must hold all three sub-patches.
    for (String id : Arrays.asList("30000001", "30000002", "30000003")) {
      assertTrue(gridInventory.contains("Patch  " + id), gridInventory);
    }
    assertTrue(dbInventory.contains("Patch  30000001") && dbInventory.contains("Patch  30000002"), dbInventory);
    // The third sub-patch must reach the Grid home only, never the database home.
    assertFalse(dbInventory.contains("30000003"), dbInventory);
    List<String> state = Files.readAllLines(m.resolve("grid/crs/clusterware.state"));
    // Both the stack and orcl must be ONLINE again after patching.
    assertTrue(state.stream().anyMatch(l -> l.matches("node\\..*\\.stack=ONLINE")), state.toString());
    assertTrue(state.stream().anyMatch(l -> l.matches("db\\.orcl\\.state\\..*=ONLINE")), state.toString());
    // Exactly one APPLY line: the SQL part ran once.
    assertEquals(1, Files.readAllLines(m.resolve("base/oradata/ORCL/dba_registry_sqlpatch.txt")).stream()
        .filter(l -> l.startsWith("30000001|APPLY|")).count());
  }
}
