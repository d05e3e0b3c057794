/*
 * Runs PatchVersionReader in its own JVM with the Grid home and its CRS version passed as system
 * properties. It checks whether the run writes "patch" or "gihome" to patchutil.txt in the work
 * directory, and that homepath.txt names the Grid home. The argument is either the patch folder,
 * whose bundle.xml a test may rewrite between runs, or a rollback id.
 */
package com.oracle.glcm.patch.auto.db.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.glcm.patch.auto.db.Fixtures;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchVersionReaderTest {

  @TempDir
  Path dir;
  private Path grid;
  private Path patch;
  private Path work;

  @BeforeEach
  void machineAndPatch() throws Exception {
    grid = Fixtures.machine(dir.resolve("m"), "siha").resolve("grid");
    patch = Fixtures.patch(dir.resolve("patches"));
    work = Files.createDirectories(dir.resolve("work"));
  }

  /** The bootstrap's view of the opatchauto home (the Grid home) and its CRS version. */
  private Fixtures.Run run(String gridVersion, String arg) throws Exception {
    // The Grid home serves as both ORACLE_HOME and GRID_HOME; across runs only the Grid version
    // and the argument change.
    List<String> props = Arrays.asList("-DOPatch.ORACLE_HOME=" + grid, "-DOPatchauto.PATCHWORK_PATH=" + work,
        "-DOPatchauto.GRID_HOME=" + grid, "-DOPatchauto.GRID_VERSION=" + gridVersion);
    return Fixtures.java(props, PatchVersionReader.class, arg);
  }

  /** A bundle.xml with the unique patch id and the target versions of the bundle. */
  private void bundleXml(String uniquePatchId) throws Exception {
    // Both target types are at 19.0.0.0.0; each call overwrites any earlier bundle.xml.
    Files.write(patch.resolve("bundle.xml"), ("<system_patch_bundle_xml unique_patch_id=\"" + uniquePatchId + "\">"
        + "<target_types><target_type type=\"has\" version=\"19.0.0.0.0\"/>"
        + "<target_type type=\"oracle_database\" version=\"19.0.0.0.0\"/></target_types>"
        + "</system_patch_bundle_xml>").getBytes(StandardCharsets.UTF_8));
  }

  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(work.resolve(name)), StandardCharsets.UTF_8);
  }

  @Test
  void aNewerBundleForThisPlatformBootstrapsFromThePatch() throws Exception {
    bundleXml("120000000");
    // The Grid version equals the bundle's target version and the unique id is 120000000, which
    // gives "patch".
    Fixtures.Run r = run("19.0.0.0.0", patch.toString());
    assertEquals(0, r.exitCode, r.out);
    assertEquals("patch", read("patchutil.txt"));
    assertEquals(grid.toString(), read("homepath.txt"));
  }

  @Test
  void runsFromTheGridHomeForALaterCrsAnOldBundleOrARollbackById() throws Exception {
    Fixtures.Run plain = run("19.0.0.0.0", patch.toString());   // the bundle.xml names no target versions
    assertEquals(0, plain.exitCode, plain.out);
    assertEquals("gihome", read("patchutil.txt"));

    bundleXml("120000000");
    // The same bundle with a later Grid version gives gihome.
    assertEquals(0, run("21.3.0.0.0", patch.toString()).exitCode);
    assertEquals("gihome", read("patchutil.txt"));

    // A smaller unique patch id with the matching Grid version also gives gihome.
    bundleXml("18013887");
    assertEquals(0, run("19.0.0.0.0", patch.toString()).exitCode);
    assertEquals("gihome", read("patchutil.txt"));

    // The file is deleted first, so the gihome read next can only come from the rollback run.
    Files.delete(work.resolve("patchutil.txt"));
    assertEquals(0, run("19.0.0.0.0", "PATCH_ID_ROLLBACK").exitCode);
    assertEquals("gihome", read("patchutil.txt"));
    // In the rollback case homepath.txt also names the Grid home.
    assertEquals(grid.toString(), read("homepath.txt"));
  }
}
