/*
 * Runs end-to-end tests of opatchauto's sharded-database mode against a machine built fresh in a
 * temporary folder for each test. The setup builds the machine, a patch, a catalog listing two
 * shard homes and a wallet, in that order. Each scenario then runs the catalog home's opatchauto
 * through the helper at the end of the class. The test checks the exit code, the printed output,
 * each home's inventory and instance state, and the SQL patch registry. Cleanup removes the
 * summary files the runs leave in /tmp.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import static com.oracle.glcm.patch.auto.db.Fixtures.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * "opatchauto apply <patch> -sdb -wallet <wallet> -sid CATDB" from the catalog host's home of a shard host
 * (stubs/machine/make-machine.sh <dir> sdb, catalog and wallet from stubs/bin/make-sdb-catalog.sh and
 * make-sdb-wallet.sh): SDBProductSupport reads the Data Guard shards from the catalog, starts the child session of the
 * Data Guard configuration (-dg -database sh1 -topology ...), which starts a -sidbonly session on each shard home, and
 * prints the children's summaries.
 */
class SdbPatchJobTest {

  /**
   * A new folder is made for every test, so no machine, catalog or wallet is carried from one test
   * to the next.
   */
  @TempDir
  Path dir;

  private Path m;
  private String patch;

  @BeforeEach
  void shardHost() throws Exception {
    m = Fixtures.machine(dir.resolve("m"), "sdb");
    patch = Fixtures.patch(m.resolve("patches")).toString();
    // The catalog is named CATDB and gets the two shard homes, dbhome_1 and dbhome_2, that the
    // later checks walk.
    run("bash", "stubs/bin/make-sdb-catalog.sh", m.resolve("catalog").toString(), "CATDB", "gsmcatuser", "welcome1",
        m.resolve("dbhome_1").toString(), m.resolve("dbhome_2").toString());
    // The wallet holds the catalog's credentials together with the current OS user name.
    run("bash", "stubs/bin/make-sdb-wallet.sh", m.resolve("wallet").toString(), "CATDB", "gsmcatuser", "welcome1",
        System.getProperty("user.name"), "unused");
  }

  @AfterEach
  void cleanUp() {
    // The summary XML files go to fixed /tmp paths outside the temporary folder, so they must be
    // removed by hand or the next test could read stale ones.
    for (String summary : Arrays.asList("patchingsummary", "sdbpatchingsummary", "shardpatchingsummary")) {
      new File("/tmp/" + summary + ".xml").delete();
    }
  }

  @Test
  @Timeout(300)
  void appliesToEveryShardOfTheCatalog() throws Exception {
    Fixtures.Run r = opatchauto(m.resolve("catalog"), "apply", patch, "-sdb", "-wallet", wallet(), "-sid", "CATDB");

    assertEquals(0, r.exitCode, r.out);
    // The Data Guard pair read from the catalog must be reported with both its primary and its
    // standby name.
    assertTrue(r.out.contains("primary database name : sh1") && r.out.contains("standby database name : sh1_sb"), r.out);
    // With limit -1 a trailing match still yields an empty last part, so two occurrences give
    // three parts and a count of 2, one per shard home.
    assertEquals(2, r.out.split("Patches successfully applied:", -1).length - 1, r.out);
    for (String home : Arrays.asList("dbhome_1", "dbhome_2")) {
      String inventory = run(m.resolve(home + "/OPatch/opatch").toString(), "lsinventory", "-oh",
          m.resolve(home).toString());
      assertTrue(inventory.contains("Patch  30000001") && inventory.contains("Patch  30000002"), inventory);
      List<String> state = Files.readAllLines(m.resolve(home + "/dbs/instances.state"));
      // At least one instance line of the form db.<x>.state.<y>=ONLINE must exist, meaning an
      // instance was started again after patching.
      assertTrue(state.stream().anyMatch(l -> l.matches("db\\..*\\.state\\..*=ONLINE")), state.toString());
    }
    // Both homes were patched, yet the registry of database SH1 must hold exactly one APPLY row
    // for 30000001.
    assertEquals(1, Files.readAllLines(m.resolve("base/oradata/SH1/dba_registry_sqlpatch.txt")).stream()
        .filter(l -> l.startsWith("30000001|APPLY|")).count());
  }

  @Test
  @Timeout(300)
  void analyzeChecksEveryShardAndPatchesNothing() throws Exception {
    Fixtures.Run r = opatchauto(m.resolve("catalog"), "apply", patch, "-sdb", "-wallet", wallet(), "-sid", "CATDB",
        "-analyze");

    assertEquals(0, r.exitCode, r.out);
    assertEquals(2, r.out.split("Patches successfully analyzed:", -1).length - 1, r.out);
    // Analyze mode must leave both homes' inventories untouched even though it reports success for
    // each of them.
    assertUnpatched();
  }

  @Test
  @Timeout(300)
  void refusesNonrollingMissingWalletAndUnreachableCatalog() throws Exception {
    // Each of the three runs below must fail with its own message and must leave both homes
    // unpatched.
    Fixtures.Run r = opatchauto(m.resolve("catalog"), "apply", patch, "-sdb", "-wallet", wallet(), "-sid", "CATDB",
        "-nonrolling");
    assertNotEquals(0, r.exitCode, r.out);
    assertTrue(r.out.contains(Fixtures.published(false, "72062")), r.out);

    // no -wallet: the catalog check (72046) comes before the topology builder's own check (68081)
    r = opatchauto(m.resolve("catalog"), "apply", patch, "-sdb", "-sid", "CATDB");
    assertNotEquals(0, r.exitCode, r.out);
    assertTrue(r.out.contains(Fixtures.published(false, "72046")), r.out);

    // the catalog database is not where the setting points
    r = opatchauto(dir.resolve("nocatalog"), "apply", patch, "-sdb", "-wallet", wallet(), "-sid", "CATDB");
    assertNotEquals(0, r.exitCode, r.out);
    assertTrue(r.out.contains(Fixtures.published(false, "72061")), r.out);
    assertUnpatched();
  }

  /**
   * If the child blocks on a full error pipe while its output is not being read, execute would
   * hang; the preemptive 60-second limit turns such a hang into a failure.
   */
  @Test
  void childOutputIsReadWhole() {
    // a child that fills the error pipe before it ends its output
    ExecutionResult.CommandExecutionResult r = assertTimeoutPreemptively(Duration.ofSeconds(60), () ->
        PatchActionUtil.execute(new ArrayList<String>(Arrays.asList("bash", "-c",
            "echo started; head -c 200000 /dev/zero | tr '\\0' e >&2; echo ended")), true, "apply", "sidb"));
    // The child exits 0 but writes to its error stream, and the status expected for that case is
    // WARNING.
    assertEquals(ExecutionResult.ExecutionStatus.WARNING, r.getStatus(), r.getMessage());
    // Trimming drops surrounding whitespace, so exactly the 200000 'e' characters the child wrote
    // must be captured.
    assertEquals(200000, r.getErrorMessage().trim().length());
    assertTrue(r.getMessage().contains("ended"), r.getMessage());

    // a shard child's line of a phase that names no home
    r = PatchActionUtil.execute(new ArrayList<String>(Arrays.asList("bash", "-c",
        "echo '[Dec 18] init PrereqAction executing'; echo done")), true, "apply", "sidb");
    // The line names a phase but no home, and the run must still count as a success.
    assertEquals(ExecutionResult.ExecutionStatus.SUCCESS, r.getStatus(), r.getMessage());
    assertTrue(r.getMessage().contains("done"), r.getMessage());
  }

  private void assertUnpatched() {
    for (String home : Arrays.asList("dbhome_1", "dbhome_2")) {
      // A home counts as unpatched when its oneoffs folder is empty.
      String[] patches = m.resolve(home + "/inventory/oneoffs").toFile().list();
      assertEquals(0, patches.length, home + ": " + Arrays.toString(patches));
    }
  }

  private String wallet() {
    return m.resolve("wallet").toString();
  }

  /** The catalog host's opatchauto (cathome/OPatch/opatchauto), with the catalog stand-in's folder setting. */
  private Fixtures.Run opatchauto(Path catalog, String... args) throws Exception {
    // The env prefix sets the catalog folder for this child process only, which lets each run
    // point at a different catalog.
    List<String> cmd = new ArrayList<String>(Arrays.asList("env", "OPATCHAUTO_SDB_CATALOG_DIR=" + catalog,
        m.resolve("cathome/OPatch/opatchauto").toString()));
    cmd.addAll(Arrays.asList(args));
    return Fixtures.command(cmd.toArray(new String[0]));
  }
}
