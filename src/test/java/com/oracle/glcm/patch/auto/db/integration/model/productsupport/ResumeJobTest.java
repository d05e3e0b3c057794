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
 * An apply whose roothas.pl -postpatch step fails (the code's switch OPatchauto.TEST_REBOOT_PATCHING
 * takes it as a step that asks for a reboot) is continued by "opatchauto resume" from that step; a session that a
 * parent session of another home started (-parentid) is resumed only through that parent (resume -parentid).
 */
class ResumeJobTest {

  @TempDir
  Path dir;

  @AfterEach
  void cleanUp() {
    for (String f : Arrays.asList("opatch_gi_apply_config.xml", "patchingsummary.xml", "OraDB12Home1_root_orcl.sql")) {
      new File("/tmp", f).delete();
    }
  }

  @Test
  @Timeout(300)
  void resumeContinuesFromTheFailedStepOnlyFromTheParentsHome() throws Exception {
    // Skips rather than fails when not root, since the root scripts must run.
    assumeTrue("root".equals(System.getProperty("user.name")), "Oracle Restart patching runs the root scripts");
    Path m = Fixtures.machine(dir.resolve("m"), "siha");
    Path patch = Fixtures.patch(m.resolve("patches"));
    String grid = m.resolve("grid").toString();
    String db = m.resolve("dbhome_1").toString();
    // what the parent session (opatchauto -sdb on the catalog host) leaves for the session it starts in this home
    Files.write(m.resolve("grid/OPatch/auto/dbsessioninfo/parentDGOGGSessionInfoFile.txt"),
        Arrays.asList("PARENT1", "cathost", "/u01/cathome"));

    // OPATCHAUTO_JAVA_OPTIONS carries the switch to the JVM the script starts; PARENT1 matches the
    // first line of the parent's info file written above.
    Fixtures.Run failed = Fixtures.command("env", "OPATCHAUTO_JAVA_OPTIONS=-DOPatchauto.TEST_REBOOT_PATCHING=true",
        "bash", "stubs/bin/opatchauto", "apply", patch.toString(), "-oh", grid + "," + db, "-invPtrLoc",
        m.resolve("oraInst.loc").toString(), "-parentid", "PARENT1");
    assertEquals(1, failed.exitCode, failed.out);
    assertTrue(failed.out.contains("roothas.pl -postpatch") && failed.out.contains("OPatchAuto failed."), failed.out);
    // (?s) lets .* span lines, so the whole output is replaced by the id; output without that
    // sentence would be left unchanged.
    String session = failed.out.replaceAll("(?s).*The id for this session is (\\w+).*", "$1");
    assertTrue(Fixtures.command(grid + "/bin/crsctl", "check", "has").out.contains("CRS-4639"), "the stack is down");
    run(grid + "/bin/crsctl", "start", "has"); // the reboot the step asked for starts the stack

    // Resuming by session id alone is refused for a session started with -parentid, with exit code
    // 2.
    Fixtures.Run refused = Fixtures.command(grid + "/OPatch/opatchauto", "resume", "-session", session);
    assertEquals(2, refused.exitCode, refused.out);
    // Host and home in the message come from the info file's third and second lines.
    assertTrue(refused.out.contains("initiated from a different home. Please run opatchauto resume from /u01/cathome "
        + "on cathost"), refused.out);

    // Resuming through the parent continues the same session, as the id checked below shows.
    String out = run(grid + "/OPatch/opatchauto", "resume", "-parentid", "PARENT1");
    assertTrue(out.contains("The id for this session is " + session) && out.contains("OPatchAuto successful."), out);
    assertTrue(out.contains("Completing the patching of the SIHA home"), out);
    // Resume starts at the failed step, so the binary patching done before must not run again.
    assertFalse(out.contains("Now applying the patch in the binaries"), "binary patching was done before:\n" + out);
    for (String id : Arrays.asList("30000001", "30000002", "30000003")) {
      assertTrue(run(grid + "/OPatch/opatch", "lsinventory", "-oh", grid).contains("Patch  " + id));
    }
    List<String> state = Files.readAllLines(m.resolve("grid/crs/clusterware.state"));
    assertTrue(state.stream().anyMatch(l -> l.matches("db\\.orcl\\.state\\..*=ONLINE")), state.toString());
    // One APPLY row: the resume did not run datapatch a second time.
    assertEquals(1, Files.readAllLines(m.resolve("base/oradata/ORCL/dba_registry_sqlpatch.txt")).stream()
        .filter(l -> l.startsWith("30000001|APPLY|")).count());
  }
}
