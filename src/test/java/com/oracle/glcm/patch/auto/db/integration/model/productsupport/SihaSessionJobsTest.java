/*
 * Runs the sessions other than a plain apply, and the refused commands, against a single-host
 * machine through opatchauto(), which appends the machine's -invPtrLoc, asserts the expected exit
 * code and returns the output. Tests that must change nothing take state() before and after,
 * covering the clusterware state bytes and orcl's SQL registry, and compare them byte for byte
 * along with the empty oneoffs folders. A fresh machine and patch are built for each test, and the
 * class-level @Timeout gives each test 300 seconds. Only the rollback test needs root; it skips
 * otherwise.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import static com.oracle.glcm.patch.auto.db.Fixtures.run;
import static com.oracle.glcm.patch.auto.db.Fixtures.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.TopologyCreator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Analyze, generate steps, rollback (by id), version and the checked mistakes (such as -nonrolling, 72056) on an Oracle Restart machine, started as opatchauto starts
 * the plug-in (stubs/bin/opatchauto), as SihaApplyJobTest does.
 */
@Timeout(300)
class SihaSessionJobsTest {

  private static final String DB = "opatchautodb/opatchauto-db";

  @TempDir
  Path dir;

  private Path m;
  private Path patch;
  private String grid;
  private String db;

  @BeforeEach
  void machine() throws Exception {
    m = Fixtures.machine(dir.resolve("m"), "siha");
    patch = Fixtures.patch(m.resolve("patches"));
    grid = m.resolve("grid").toString();
    db = m.resolve("dbhome_1").toString();
  }

  @AfterEach
  void cleanUp() {
    for (String f : Arrays.asList("opatch_gi_apply_config.xml", "opatch_gi_rollback_config.xml", "patchingsummary.xml",
        "OraDB12Home1_root_orcl.sql")) {
      new File("/tmp", f).delete();
    }
  }

  @Test
  void analyzeChecksBothHomesAndChangesNothing() throws Exception {
    byte[][] before = state();

    String out = opatchauto(0, "apply", patch.toString(), "-oh", grid + "," + db, "-analyze");

    // The text of applying.value is substituted into the analyze success message.
    assertTrue(out.contains(text(DB, "Analyze.success.message", text(DB, "applying.value"))), out);
    assertTrue(out.contains("siha Home:" + grid) && out.contains("sidb Home:" + db), out);
    assertEquals(0, m.resolve("grid/inventory/oneoffs").toFile().list().length);
    assertEquals(0, m.resolve("dbhome_1/inventory/oneoffs").toFile().list().length);
    // Analyze must leave the state bytes exactly as they were.
    assertArrayEquals(before, state());
  }

  @Test
  void generateStepsWritesTheStepsAndRunsNothing() throws Exception {
    byte[][] before = state();
    // Captures a system snapshot first, so the steps can be generated both from the live machine
    // and from that snapshot.
    assertTrue(Fixtures.java(Arrays.asList("-DOPatch.ORACLE_HOME=" + grid), TopologyCreator.class, "apply", "-oh",
        grid + "," + db, "-invPtrLoc", m.resolve("oraInst.loc").toString()).exitCode == 0);
    Path snapshot = Files.move(new File("/tmp/opatch_gi_apply_config.xml").toPath(), m.resolve("snapshot.xml"),
        StandardCopyOption.REPLACE_EXISTING);

    // Runs apply once with -generatesteps and once with -systemsnapshotfilepath and the snapshot,
    // applying the same checks to each.
    for (String option : Arrays.asList("-generatesteps", "-systemsnapshotfilepath")) {
      String out = option.equals("-generatesteps")
          ? opatchauto(0, "apply", patch.toString(), "-oh", grid + "," + db, option)
          : opatchauto(0, "apply", patch.toString(), "-oh", grid + "," + db, option, snapshot.toString());

      String said = text(DB, "Generate.step.file.loc", "");
      // indexOf equal to lastIndexOf means the location message appears exactly once.
      assertTrue(out.contains(said) && out.indexOf(said) == out.lastIndexOf(said), out);
      String rest = out.substring(out.indexOf(said) + said.length());
      // The path runs from the message to the end of its line and is trimmed: "<message>
      // /a/b/steps\n" gives "/a/b/steps".
      File steps = new File(rest.substring(0, rest.indexOf('\n')).trim());
      // The grandparent check means the steps file sits one session folder below
      // grid/cfgtoollogs/opatchautodb.
      assertEquals(m.resolve("grid/cfgtoollogs/opatchautodb").toFile(), steps.getParentFile().getParentFile(), out);
      String readme = new String(Files.readAllBytes(steps.toPath()), "UTF-8");
      String script = new String(Files.readAllBytes(new File(steps.getParentFile(),
          ".tmp/InplaceApplyRollingManual.tmp").toPath()), "UTF-8");
      // Each command must appear in both the readme and the script; order is not checked.
      for (String command : Arrays.asList("roothas.pl -prepatch", "srvctl stop home", "-target_type has -binary",
          "roothas.pl -postpatch", "OPatch/datapatch")) {
        assertTrue(readme.contains(command) && script.contains(command), command + ":\n" + readme + script);
      }
      assertTrue(readme.contains("Oracle Home: " + db), readme);
    }
    // Neither run may have run anything, so the state is unchanged.
    assertArrayEquals(before, state());
  }

  @Test
  void rollbackByIdRemovesThePatchFromEachHome() throws Exception {
    assumeTrue("root".equals(System.getProperty("user.name")), "Oracle Restart patching runs the root scripts");
    // The apply must succeed first so rollback has a patch to remove.
    opatchauto(0, "apply", patch.toString(), "-oh", grid + "," + db);

    String out = opatchauto(0, "rollback", "-id", "30000002", "-oh", grid + "," + db);

    assertTrue(out.contains("OPatchAuto successful."), out);
    String gridInventory = run(grid + "/OPatch/opatch", "lsinventory", "-oh", grid);
    String dbInventory = run(db + "/OPatch/opatch", "lsinventory", "-oh", db);
    assertFalse(gridInventory.contains("30000002") || dbInventory.contains("30000002"), gridInventory + dbInventory);
    // Only 30000002 is removed; the other sub-patches stay.
    assertTrue(gridInventory.contains("Patch  30000001") && gridInventory.contains("Patch  30000003"), gridInventory);
    assertTrue(dbInventory.contains("Patch  30000001"), dbInventory);
  }

  @Test
  void versionPrintsTheHostAndPlugInVersions() throws Exception {
    // Called without opatchauto(), so no -invPtrLoc is added; ORACLE_HOME points the script at the
    // Grid home.
    Fixtures.Run r = Fixtures.command("env", "ORACLE_HOME=" + grid, "bash", "stubs/bin/opatchauto", "version");
    assertEquals(0, r.exitCode, r.out);
    // Both versions must appear on consecutive lines.
    assertTrue(r.out.contains("OPatchAuto Version: 13.9.5.0.0\nOpatchautoDB Version: 12.2.0.1.6"), r.out);
  }

  @Test
  void checkedMistakesEndWithTheirMessage() throws Exception {
    String out = opatchauto(243, "apply", patch.toString(), "-oh", grid, "-database", "orcl");
    // The message names both -oh and -database.
    assertTrue(out.contains(Fixtures.published(true, "68024", "-oh", "-database")), out);

    Path other = m.resolve("other/30000000");
    // cp -r places the patch folder inside other/, so the edits below rely on it landing as
    // other/30000000.
    run("cp", "-r", patch.toString(), Files.createDirectories(other.getParent()).toString());
    for (String sub : Arrays.asList("30000001", "30000002", "30000003")) {
      Path inventory = other.resolve(sub + "/etc/config/inventory.xml");
      // The copy differs from the original only in that id attribute, in all three sub-patches.
      Files.write(inventory, new String(Files.readAllBytes(inventory), "UTF-8").replace("id=\"226\"", "id=\"23\"")
          .getBytes("UTF-8"));
    }
    out = opatchauto(241, "apply", other.toString(), "-oh", grid + "," + db);
    assertTrue(out.contains(Fixtures.published(false, "72059")), out);

    // On this machine -nonrolling is refused, and the session ends with exit 1.
    out = opatchauto(1, "apply", patch.toString(), "-oh", grid + "," + db, "-nonrolling");
    assertTrue(out.contains(Fixtures.published(false, "72056")) && out.contains("OPatchAuto failed."), out);

    run("cp", "-r", patch.toString(), m.resolve("patches/30000010").toString());
    // The patches folder now holds two patches and is passed as the patch location itself.
    out = opatchauto(236, "apply", m.resolve("patches").toString(), "-oh", grid + "," + db);
    assertTrue(out.contains(Fixtures.published(false, "72082")), out);
  }

  /** stubs/bin/opatchauto with the machine's inventory pointer; asserts its exit code; its output. */
  private String opatchauto(int exitCode, String... args) throws Exception {
    // Four extra slots: bash and the script before the args, -invPtrLoc and its path after; three
    // args give a 7-element array with args at 2 to 4.
    String[] cmd = new String[args.length + 4];
    cmd[0] = "bash";
    cmd[1] = "stubs/bin/opatchauto";
    System.arraycopy(args, 0, cmd, 2, args.length);
    cmd[args.length + 2] = "-invPtrLoc";
    cmd[args.length + 3] = m.resolve("oraInst.loc").toString();
    Fixtures.Run r = Fixtures.command(cmd);
    // Every caller must state the exit code it expects; a mismatch fails with the output shown.
    assertEquals(exitCode, r.exitCode, r.out);
    return r.out;
  }

  /** The clusterware state and the SQL patch registry of orcl. */
  private byte[][] state() throws Exception {
    Path registry = m.resolve("base/oradata/ORCL/dba_registry_sqlpatch.txt");
    // A missing registry becomes an empty array so the comparison works before any SQL patch has
    // run.
    return new byte[][] {Files.readAllBytes(m.resolve("grid/crs/clusterware.state")),
        registry.toFile().exists() ? Files.readAllBytes(registry) : new byte[0]};
  }
}
