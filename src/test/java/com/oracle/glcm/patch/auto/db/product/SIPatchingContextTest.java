/*
 * Builds a two-node cluster model in memory, turns it into the planner's configuration graph,
 * marks one database as untouched, and then expands shell command actions over that graph to see
 * which hosts and targets still get steps. setUp gives the shared planner a log directory, the
 * selective patching property and a one-patch bag before any graph is built. tearDown cleans the
 * singleton planner, so nothing carries into another test.
 */
package com.oracle.glcm.patch.auto.db.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackageFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.intg.DBPatchPlanIntgFactory;

import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.Strategy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A RAC One database that must not be touched (as RACOneVersionValidator marks it) is left out of the generated
 * steps, with its instances and the home only it runs from; a home another database still runs from stays in.
 * Steps are generated as the actions do: DBCommandFactory command over the planner's CRS config graph, contexts from
 * CRSContextPopulator. The framework honours the marks when selective patching is on.
 */
public class SIPatchingContextTest {

  @TempDir
  File tmp;
  private PatchPlanner planner;

  @BeforeEach
  public void setUp() throws Exception {
    planner = Fixtures.freshPlanner(new File(tmp, "log"));
    planner.getOPlanEnv().setProperty("SelectivePatchingEnabled", "true");
    PatchPackageFactory ppf = PatchPackageFactory.getInstance(new DBPatchPlanIntgFactory());
    PatchPackagesBag bag = ppf.getPatchPackageBagInstance();
    bag.add(ppf.getPatchPackage("29999991", "/stage/29999991", Arrays.asList("crs", "rac"), false));
    // The bag's only package is made the primary one.
    bag.setPrimaryPatchPackage(bag.getBagContents().get(0));
    planner.getOPlanEnv().setPatchesBag(bag);
  }

  @AfterEach
  public void tearDown() {
    PatchPlanner.getInstance().cleanup();
  }

  /**
   * Wraps one shell command into a CommandAction on the given target type, run as oracle, with the
   * MANUAL strategy in an APPLY phase, and renders each generated step as "host: first command
   * value". command[0] is the source and the rest become parameters, so at least one string is
   * required; for example ("stop", "%OracleHome.path%") yields lines such as "node2: stop
   * /u01/dbB".
   */
  private static List<String> steps(ConfigGraph g, String actsOn, String... command) {
    CommandAction action = new CommandAction();
    action.setType("shell");
    action.setActsOn(actsOn);
    action.setRunAs("oracle");
    oracle.opatch.system.db.automation.jaxb.Command c = new oracle.opatch.system.db.automation.jaxb.Command();
    oracle.opatch.system.db.automation.jaxb.Command.Source source =
        new oracle.opatch.system.db.automation.jaxb.Command.Source();
    source.setValue(command[0]);
    c.setSource(source);
    c.getParameter().addAll(Arrays.asList(command).subList(1, command.length));
    action.getCommand().add(c);
    PatchingPhase phase = new PatchingPhase();
    phase.setPhaseType(PhaseType.APPLY);
    // The factory comes from the planner singleton that setUp configured and that the graph was
    // built from.
    Command cmd = PatchPlanner.getInstance().getCommandFactory().getCommand(action, Strategy.MANUAL, phase);
    List<String> result = new ArrayList<String>();
    for (ExecutionStep step : cmd.getExecutionSteps(g)) {
      result.add(step.getHost().getName() + ": " + step.getCommand().get(0).getValue());
    }
    return result;
  }

  @Test
  public void untouchedRacOneDatabaseAndItsOwnHomeGetNoSteps() {
    // hosts holds the local host then node2, so hosts.subList(0, 1) below is the local host alone.
    Fixtures.Cluster c = new Fixtures.Cluster("/u01", Fixtures.localHost(), "node2");
    OracleHome onlyRone = c.home("/u01/dbA", "rac", c.hosts.subList(0, 1));
    OracleHome shared = c.home("/u01/dbB", "rac", c.hosts);
    // rone is tied to both homes while racdb uses only the shared one, which is why /u01/dbB keeps
    // its steps below and /u01/dbA loses them.
    RACDatabase rone = c.addRacDatabase("rone", "racone", 0, onlyRone, 1, shared);
    c.addRacDatabase("racdb", "rac", 1, shared);
    planner.setSystemInstance(c.si);
    ConfigGraph g = planner.getConfigGraph();

    // The mark goes onto the same graph object that steps() expands, and it must be set before any
    // step is generated.
    new SIPatchingContext(c.si, g, false).dontTouchRacDatabase(rone);

    // The home steps list /u01/dbB and the Grid home /u01/grid on the local host, and nothing for
    // /u01/dbA.
    assertEquals(Arrays.asList(Fixtures.localHost() + ": stop /u01/dbB", Fixtures.localHost() + ": stop /u01/grid"),
        steps(g, "OracleHome", "stop", "%OracleHome.path%"));
    // Database and instance steps exist only for racdb on node2; rone gets none on either host.
    assertEquals(Arrays.asList("node2: srvctl stop database -d racdb -o /u01/dbB"),
        steps(g, "RACDatabase", "srvctl", "stop database -d %RACDatabase.name% -o %OracleHome.path%"));
    assertEquals(Arrays.asList("node2: stop instance racdb1"),
        steps(g, "RACDBInstance", "stop", "instance %RACDBInstance.name%"));
  }
}
