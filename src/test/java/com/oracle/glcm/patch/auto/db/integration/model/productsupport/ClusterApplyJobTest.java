/*
 * Runs the opatchauto command line end to end against a two-node cluster machine built by the
 * fixtures, and checks the results in the machine's files rather than in program state. Each test
 * gets a fresh machine under the JUnit temp folder from machine(), builds its command with
 * apply(), and reads back the rootcrs.pl logs through rootScriptLogs() and rootScriptRuns(), plus
 * the inventories and the clusterware state file. Runs also write fixed files under /tmp, which
 * cleanUp() deletes after each test so the next test does not read them. Tests are skipped, not
 * failed, unless run as root.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import static com.oracle.glcm.patch.auto.db.Fixtures.run;
import static com.oracle.glcm.patch.auto.db.Fixtures.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.TopologyCreator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Apply, the patch level report and the validations on a two-node cluster (stubs/machine/make-machine.sh <dir>
 * cluster: nodes this host and localhost, Grid home and RAC database home 12.2, RAC database racdb, RAC One Node
 * database rone), started as opatchauto starts the plug-in (stubs/bin/opatchauto). The root scripts run as root, so
 * the tests need root.
 */
class ClusterApplyJobTest {

  /**
   * Bundle passed to text(), so the assertions follow the message wording rather than copies of
   * it.
   */
  private static final String DB = "opatchautodb/opatchauto-db";

  @TempDir
  Path dir;
  /**
   * Root of the machine; the grid, db and patch paths below are all resolved under it.
   */
  private Path m;
  private String grid;
  private String db;
  private String patch;

  @BeforeEach
  void machine() throws Exception {
    // The skip happens before the machine is built, so a non-root run does no setup work.
    assumeTrue("root".equals(System.getProperty("user.name")), "cluster patching runs the root scripts");
    m = Fixtures.machine(dir.resolve("m"), "cluster");
    patch = Fixtures.patch(m.resolve("patches")).toString();
    grid = m.resolve("grid").toString();
    db = m.resolve("dbhome_1").toString();
  }

  @AfterEach
  void cleanUp() {
    // These files sit outside the JUnit temp folder, so its cleanup never reaches them;
    // File.delete() returns false for a file that is absent, so a test that wrote none of them is
    // fine.
    for (String f : Arrays.asList("opatch_gi_apply_config.xml", "patchingsummary.xml", "OraDB12Home1_root_racdb1.sql",
        "OraDB12Home1_root_racdb2.sql", "OraDB12Home1_root_rone_1.sql")) {
      new File("/tmp", f).delete();
    }
  }

  @Test
  @Timeout(300)
  void rollingApplyPatchesNodeByNode() throws Exception {
    // Without -nonrolling the apply is rolling, taking one node at a time.
    String out = run(apply("-oh", grid + "," + db));

    assertTrue(out.contains("OPatchAuto successful."), out);
    // Log order is by modification time, so a prepatch/postpatch pair for the first node before
    // the pair for the second shows the nodes were patched one after the other.
    assertEquals(Arrays.asList("-prepatch", "-postpatch", "-prepatch", "-postpatch"), rootScriptRuns());
    assertTrue(out.contains(text(DB, "RACOneAction.stop.message"))
        && out.contains(text(DB, "RACOneAction.start.message")), out);
    assertPatchedAndRunning();
    List<String> state = Files.readAllLines(m.resolve("grid/crs/clusterware.state"));
    // substring(11) drops the 11 characters of "local.node="; if that line were missing, get()
    // would throw and fail the test.
    String node = state.stream().filter(l -> l.startsWith("local.node=")).findFirst().get().substring(11);
    // The RAC One Node database, stopped and started again, must end with its instance rone_1 on
    // the local node.
    assertTrue(state.contains("db.rone.instance." + node + "=rone_1"), state.toString());
    // the Grid home's startup leaves the patch level report for rootcrs.pl, which takes it into its log
    String firstPostpatch = rootScriptLogs().stream().map(ClusterApplyJobTest::read)
        .filter(l -> l.contains("-postpatch")).findFirst().get();
    // If the log holds no report, indexOf gives -1 and substring throws, failing the test.
    String report = firstPostpatch.substring(firstPostpatch.indexOf("<home_patch_level"));
    assertTrue(report.contains("<host name=\"" + node + "\">")
        && report.contains("<oracleHome path=\"" + grid + "\" type=\"cluster\"><patches><patch"), report);
    for (String id : Arrays.asList("30000001", "30000002", "30000003")) {
      assertTrue(report.contains("<patch id=\"" + id + "\""), report);
    }
    // The report file must be gone after the apply, since rootcrs.pl takes it in.
    assertFalse(Files.exists(m.resolve("grid/crs/install/patchreport.xml")));
  }

  @Test
  @Timeout(300)
  void nonRollingApplyStopsTheDatabaseHomes() throws Exception {
    // apply() places -nonrolling after the fixed options.
    String out = run(apply("-oh", grid + "," + db, "-nonrolling"));

    assertTrue(out.contains("OPatchAuto successful."), out);
    // Both databases of the database home are named together in one shutdown message.
    assertTrue(out.contains(text(DB, "ShutdownAction.racdatabase.down.message", "racdb,rone")), out);
    // Every one of the four root script runs must carry -nonrolling.
    assertEquals(Arrays.asList("-prepatch -nonrolling", "-postpatch -nonrolling", "-prepatch -nonrolling",
        "-postpatch -nonrolling"), rootScriptRuns());
    assertPatchedAndRunning();
  }

  @Test
  @Timeout(300)
  void badClusterStopsAtValidation() throws Exception {
    // the system as the bootstrap captures it (TopologyCreator), then given back with -systemsnapshotfilepath
    Fixtures.Run capture = Fixtures.java(
        Arrays.asList("-DOPatch.ORACLE_HOME=" + grid, "-Doratab.location=" + m.resolve("oratab")),
        TopologyCreator.class, "apply", "-oh", grid + "," + db, "-invPtrLoc", m.resolve("oraInst.loc").toString(),
        "-wallet", m.resolve("wallet").toString());
    // The capture writes its snapshot to /tmp, so the exit code is checked before the file is
    // read.
    assertEquals(0, capture.exitCode, capture.out);
    // Moving the snapshot into the temp folder keeps it for this test only and out of reach of
    // cleanUp().
    Path snapshot = Files.move(new File("/tmp/opatch_gi_apply_config.xml").toPath(), dir.resolve("system.xml"),
        StandardCopyOption.REPLACE_EXISTING);
    String xml = new String(Files.readAllBytes(snapshot), StandardCharsets.UTF_8);
    // Every string contains "", so the empty marker takes the first CRSCluster target.
    String cluster = target(xml, "dbmodel.db_crs.CRSCluster", "");
    // Matching on the name element picks racdb's target and not rone's, which has the same class.
    String racdb = target(xml, "dbmodel.db_crs.RACDatabase", "<string>racdb</string>");

    // a Grid home below 11.2.0.2
    Files.write(snapshot, xml.replace(cluster, cluster.replace("12.2.0.1.0", "11.2.0.1.0")).getBytes("UTF-8"));
    // The edited snapshot is passed with -systemsnapshotfilepath, so validation reads that file
    // instead of capturing the live machine.
    Fixtures.Run old = Fixtures.command(apply("-oh", grid + "," + db, "-systemsnapshotfilepath", snapshot.toString()));
    assertEquals(1, old.exitCode, old.out);
    assertTrue(old.out.contains(text("opatchautodb/Bundle", "CRS_VERSION_NOT_SUPPORTED", "11.2.0.2")), old.out);
    assertTrue(old.out.contains(Fixtures.published(false, "72014")), old.out);

    // a RAC database that is a logical standby
    Files.write(snapshot, xml.replace(racdb, racdb.replaceFirst(">",
        "><property name=\"dataguardStatus\"><string>LOGICAL STANDBY</string></property>")).getBytes("UTF-8"));
    // Each edit starts again from the unedited xml, so the version change above is gone and only
    // the standby property differs.
    Fixtures.Run standby =
        Fixtures.command(apply("-oh", grid + "," + db, "-systemsnapshotfilepath", snapshot.toString()));
    assertEquals(1, standby.exitCode, standby.out);
    // The message is followed by a newline, a tab and racdb: the offending database is listed on
    // its own line.
    assertTrue(standby.out.contains(text("opatchautodb/Bundle", "LOGICAL_STANDBY", "") + "\n\tracdb"), standby.out);
    assertTrue(standby.out.contains(Fixtures.published(false, "72021")), standby.out);

    // the machine's own Grid home below 11.2.0.2: the bootstrap's capture stops
    for (Path f : Arrays.asList(m.resolve("grid/inventory/ContentsXML/comps.xml"), m.resolve("grid/crs/clusterware.state"))) {
      // Both files the live capture reads the version from are rewritten, so the capture itself
      // sees 11.2.0.1.0.
      Files.write(f, new String(Files.readAllBytes(f), StandardCharsets.UTF_8).replace("12.2.0.1.0", "11.2.0.1.0")
          .getBytes("UTF-8"));
    }
    // No snapshot option this time, so the failure must come from capturing the live machine.
    Fixtures.Run live = Fixtures.command(apply("-oh", grid + "," + db));
    // A different exit code from the snapshot runs' 1, with the same published message.
    assertEquals(243, live.exitCode, live.out);
    assertTrue(live.out.contains(Fixtures.published(false, "72014")), live.out);
    // An empty oneoffs folder shows nothing reached the Grid home's inventory.
    assertEquals(0, m.resolve("grid/inventory/oneoffs").toFile().list().length);
  }

  /** The opatchauto apply command line of the machine's patch, with the given options. */
  private String[] apply(String... options) {
    // The script path is relative, so the tests must run from the directory that holds stubs/; the
    // ArrayList copy is needed because Arrays.asList is fixed-size and addAll would throw.
    List<String> cmd = new ArrayList<String>(Arrays.asList("bash", "stubs/bin/opatchauto", "apply", patch,
        "-invPtrLoc", m.resolve("oraInst.loc").toString(), "-wallet", m.resolve("wallet").toString()));
    cmd.addAll(Arrays.asList(options));
    return cmd.toArray(new String[0]);
  }

  /** Both homes hold the patch, both nodes' stacks and databases run, datapatch applied the SQL once per database. */
  private void assertPatchedAndRunning() throws Exception {
    // lsinventory lists each patch as "Patch" followed by two spaces and the id.
    String gridInventory = run(grid + "/OPatch/opatch", "lsinventory", "-oh", grid);
    String dbInventory = run(db + "/OPatch/opatch", "lsinventory", "-oh", db);
    for (String id : Arrays.asList("30000001", "30000002", "30000003")) {
      assertTrue(gridInventory.contains("Patch  " + id), gridInventory);
    }
    // The database home is given only 30000001 and 30000002.
    assertTrue(dbInventory.contains("Patch  30000001") && dbInventory.contains("Patch  30000002"), dbInventory);
    List<String> state = Files.readAllLines(m.resolve("grid/crs/clusterware.state"));
    // Any line of the form node.<x>.stack=OFFLINE or db.<x>.state.<y>=OFFLINE fails the check;
    // other values pass.
    assertTrue(state.stream().noneMatch(l -> l.matches("(node\\..*\\.stack|db\\..*\\.state\\..*)=OFFLINE")),
        state.toString());
    // Exactly one APPLY line per database: two nodes patched in turn must not run the SQL twice.
    for (String database : Arrays.asList("RACDB", "RONE")) {
      assertEquals(1, Files.readAllLines(m.resolve("base/oradata/" + database + "/dba_registry_sqlpatch.txt")).stream()
          .filter(l -> l.startsWith("30000001|APPLY|")).count(), database);
    }
  }

  /** The root script's log files (<ORACLE_BASE>/crsdata/<host>/crsconfig/crspatch_*.log), oldest first. */
  private List<Path> rootScriptLogs() throws Exception {
    // try-with-resources closes the walk's directory handles; walk throws if base/crsdata is
    // missing.
    try (Stream<Path> files = Files.walk(m.resolve("base/crsdata"))) {
      // sorted() is stable, so logs with equal modification times keep their walk order.
      return files.filter(f -> f.getFileName().toString().startsWith("crspatch_"))
          .sorted(Comparator.comparing((Path f) -> f.toFile().lastModified())).collect(Collectors.toList());
    }
  }

  /** The options of each rootcrs.pl run, in order (the first line of its log: "<time> rootcrs.pl <options>"). */
  private List<String> rootScriptRuns() throws Exception {
    // The greedy ".* rootcrs\.pl " removes everything up to the script name, so "<time> rootcrs.pl
    // -prepatch" becomes "-prepatch".
    return rootScriptLogs().stream().map(f -> read(f).split("\n")[0].replaceFirst(".* rootcrs\\.pl ", ""))
        .collect(Collectors.toList());
  }

  /**
   * Wraps the checked exception so read can be used inside stream lambdas.
   */
  private static String read(Path f) {
    try {
      return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The <target> element of the snapshot of the given class that contains marker. */
  private static String target(String xml, String type, String marker) {
    // DOTALL lets ".*?" cross lines, and the lazy match ends at the first </target>, so each find
    // is one element; Pattern.quote keeps the dots in the class name literal.
    Matcher t = Pattern.compile("<target class=\"" + Pattern.quote(type) + "\".*?</target>", Pattern.DOTALL).matcher(xml);
    while (t.find()) {
      if (t.group().contains(marker)) {
        return t.group();
      }
    }
    // Throwing here stops a missing target from reaching the string replacements as a wrong value.
    throw new IllegalStateException(type + " " + marker);
  }
}
