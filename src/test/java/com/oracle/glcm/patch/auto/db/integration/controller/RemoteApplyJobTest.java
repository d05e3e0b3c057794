package com.oracle.glcm.patch.auto.db.integration.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.oracle.glcm.patch.auto.db.Fixtures;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * "opatchauto apply <patch> -oh <grid>,<db home> -remote -wallet <w>" run by the user who owns the homes
 * (not root) on a two-node cluster whose second node is remote to the session: the patch is zipped, each action of a
 * node2 target runs there through "opatchauto action -container <file>" with the patch unzipped on the node, and the
 * copies are gone at the end. The user is "nobody" (su from root); the stand-in sudo (stubs/bin) stands for the
 * root steps, so no real sudo may be installed.
 */
class RemoteApplyJobTest {

  @TempDir
  Path dir;

  @AfterEach
  void cleanUp() {
    // The run leaves these files in /tmp; they are removed after each test.
    for (String f : Arrays.asList("opatch_gi_apply_config.xml", "patchingsummary.xml")) {
      new File("/tmp", f).delete();
    }
  }

  @Test
  @Timeout(600)
  void remoteApplyRunsNode2ActionsThroughContainersWithTheZippedPatch() throws Exception {
    // Only root can su to nobody without a password.
    assumeTrue("root".equals(System.getProperty("user.name")), "the test runs opatchauto as nobody through su");
    assumeTrue(Fixtures.command("id", "nobody").exitCode == 0, "no user nobody");
    for (String sudo : Arrays.asList("/bin/sudo", "/usr/bin/sudo", "/usr/local/bin/sudo")) {
      assumeFalse(new File(sudo).exists(), "a real sudo would be used instead of the stand-in");
    }
    // The temporary folder must be readable and searchable by nobody.
    Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
    String classPath = readableClassPath(dir.resolve("cp"));
    Path n = Files.createDirectory(dir.resolve("n"));
    // nobody owns this folder, so the machine and patch it makes belong to nobody.
    assertEquals(0, Fixtures.command("chown", "nobody", n.toString()).exitCode);
    Path m = n.resolve("m");
    // the cluster machine with a second node whose name makes it remote to the session
    asNobody(classPath, "stubs/machine/make-machine.sh " + m + " cluster node2 && stubs/machine/make-patch.sh " + m
        + "/patches");

    String out = asNobody(classPath, "stubs/bin/opatchauto apply " + m + "/patches/30000000 -oh " + m + "/grid," + m
        + "/dbhome_1 -invPtrLoc " + m + "/oraInst.loc -remote -wallet " + m + "/wallet");

    assertTrue(out.contains("OPatchAuto successful."), out);
    String sessionLog = out.replaceAll("(?s).*Session log file is (\\S+).*", "$1");
    String log = new String(Files.readAllBytes(Paths.get(sessionLog)), "UTF-8");
    assertTrue(log.contains("Unzipping patch at host node2, location " + m + "/grid/OPatch/auto/dbtmp/30000000"), log);
    String actionRuns = logsOf(m.resolve("dbhome_1/cfgtoollogs/opatchauto"));
    for (String action : Arrays.asList("RACPatchingAction", "OPatchAutoBinaryAction", "RACOnlineAction")) {
      // Targets are named as type:host:home.
      assertTrue(actionRuns.contains(action + " on rac:node2:" + m + "/dbhome_1"), action + ":\n" + actionRuns);
    }
    for (String home : Arrays.asList("grid", "dbhome_1")) {
      // Both the unzipped patch and its zip must be gone from every home after the run.
      assertFalse(m.resolve(home + "/OPatch/auto/dbtmp/30000000").toFile().exists(), home);
      assertFalse(m.resolve(home + "/OPatch/auto/dbsessioninfo/30000000.zip").toFile().exists(), home);
      String inventory = Fixtures.command(m + "/" + home + "/OPatch/opatch", "lsinventory", "-oh", m + "/" + home).out;
      // Two spaces after "Patch", as lsinventory prints it.
      assertTrue(inventory.contains("Patch  30000001") && inventory.contains("Patch  30000002"), inventory);
    }
  }

  /** Runs a shell command line as nobody from the project folder with the given class path; its output. */
  private static String asNobody(String classPath, String commandLine) throws Exception {
    String project = new File("").getAbsolutePath();
    Fixtures.Run r = Fixtures.command("su", "-s", "/bin/bash", "nobody", "-c", "cd " + project + " && PATH=" + project
        + "/stubs/bin:$PATH OPATCHAUTO_CLASSPATH='" + classPath + "' " + commandLine);
    assertEquals(0, r.exitCode, r.out);
    return r.out;
  }

  /** The test's class path copied where nobody can read it (the Maven repository is root's). */
  private static String readableClassPath(Path to) throws IOException {
    List<String> entries = new ArrayList<String>();
    int i = 0;
    // Entries that do not exist are skipped, not copied.
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      Path from = Paths.get(entry);
      if (!Files.exists(from)) {
        continue;
      }
      // The index prefix keeps entries with the same file name apart and keeps their order, as in
      // "0-classes" and "1-junit.jar".
      Path copy = to.resolve(i++ + "-" + from.getFileName());
      try (Stream<Path> files = Files.walk(from)) {
        for (Path f : files.collect(Collectors.toList())) {
          Path target = copy.resolve(from.relativize(f).toString());
          // A file needs its parent folder; a folder is created itself.
          Files.createDirectories(Files.isDirectory(f) ? target : target.getParent());
          if (!Files.isDirectory(f)) {
            Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
      entries.add(copy.toString());
    }
    try (Stream<Path> files = Files.walk(to)) {
      for (Path f : files.collect(Collectors.toList())) {
        // Folders get rwxr-xr-x and files rw-r--r--, including the cp folder itself, so nobody can
        // read all of it.
        Files.setPosixFilePermissions(f, PosixFilePermissions.fromString(Files.isDirectory(f) ? "rwxr-xr-x" : "rw-r--r--"));
      }
    }
    return String.join(File.pathSeparator, entries);
  }

  /** The opatchauto session logs in folder (the action runs of that home), joined. */
  private static String logsOf(Path folder) throws IOException {
    StringBuilder all = new StringBuilder();
    File[] logs = folder.toFile().listFiles((d, name) -> name.startsWith("opatchauto") && name.endsWith(".log"));
    // listFiles gives null for a folder that does not exist, which counts as no logs.
    for (File log : logs == null ? new File[0] : logs) {
      all.append(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }
    return all.toString();
  }
}
