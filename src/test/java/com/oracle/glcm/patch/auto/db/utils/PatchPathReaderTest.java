/*
 * Runs PatchPathReader in its own JVM with the patch work path set to the temporary directory,
 * where it writes small text files such as patchloc.txt, and reads them back. The cases cover a
 * plain apply command line, a serialized PatchActionExecutorContainer passed with -container, a
 * location that does not exist, and a -help request.
 */
package com.oracle.glcm.patch.auto.db.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.db.Fixtures;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchPathReaderTest {

  @TempDir
  Path dir;

  /**
   * This single property is all each run gets; it points the output files into the test's
   * directory.
   */
  private List<String> work() {
    return Collections.singletonList("-DOPatchauto.PATCHWORK_PATH=" + dir);
  }

  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
  }

  /** An unzipped bundle: <top>/<bundle id>/bundle.xml with one sub-patch. */
  private Path bundle(String top, String id) throws Exception {
    Path b = Files.createDirectories(dir.resolve(top).resolve(id));
    Files.createDirectories(b.resolve("29999991/etc/config"));
    Files.write(b.resolve("bundle.xml"), "<bundle type=\"GI\"/>".getBytes(StandardCharsets.UTF_8));
    return b;
  }

  @Test
  void writesTheFolderOfTheBundleXml() throws Exception {
    Path b = bundle("stage", "30000000");
    Fixtures.Run r = Fixtures.java(work(), PatchPathReader.class,
        "apply", "-oh", "/u01/db", "-logLevel", "FINE", "-nonrolling", dir.resolve("stage").toString(), "-analyze");
    assertEquals(0, r.exitCode, r.out);
    assertEquals(b.toString(), read("patchloc.txt"));
  }

  @Test
  void takesTheActionContainer() throws Exception {
    Path b = bundle("copy", "30000000");
    PatchActionExecutorContainer c = new PatchActionExecutorContainer();
    c.setCommand(OPatchAutoCommand.apply);
    // Each parameter maps to one output: patch.location gives patchloc.txt (as the bundle folder
    // beneath it), patch.with.files.from.location gives patchutil.txt and grid.home gives
    // homepath.txt; the command itself gives command.txt.
    c.addPatchActionParameter("patch.location", dir.resolve("copy").toString());
    c.addPatchActionParameter("patch.with.files.from.location", "/stage/files");
    c.addPatchActionParameter("grid.home", "/u01/grid");
    File f = dir.resolve("container.ser").toFile();
    // Java serialization turns the container into a file that the reader is pointed at with
    // -container.
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
    out.writeObject(c);
    out.close();
    Fixtures.Run r = Fixtures.java(work(), PatchPathReader.class, "action", "-container", f.getPath());
    assertEquals(0, r.exitCode, r.out);
    assertEquals(b.toString(), read("patchloc.txt"));
    assertEquals("apply", read("command.txt"));
    assertEquals("/stage/files", read("patchutil.txt"));
    assertEquals("/u01/grid", read("homepath.txt"));
  }

  @Test
  void failsOnAMissingLocation() throws Exception {
    Fixtures.Run none = Fixtures.java(work(), PatchPathReader.class, "apply", dir.resolve("nowhere").toString());
    // A missing location exits with 232, prints the published 72080 message and leaves no
    // patchloc.txt.
    assertEquals(232, none.exitCode, none.out);
    assertTrue(none.out.contains(Fixtures.published(false, "72080")), none.out);
    assertFalse(dir.resolve("patchloc.txt").toFile().exists());
  }

  @Test
  void helpNeedsNoLocation() throws Exception {
    // With -help and no location the run succeeds and writes no patchloc.txt.
    Fixtures.Run r = Fixtures.java(work(), PatchPathReader.class, "apply", "-oh", "/u01/db", "-help");
    assertEquals(0, r.exitCode, r.out);
    assertFalse(dir.resolve("patchloc.txt").toFile().exists());
  }
}
