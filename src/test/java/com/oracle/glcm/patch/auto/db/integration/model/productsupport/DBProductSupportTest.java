/*
 * Checks the options DBBaseProductSupport.updateOptions derives from the system instance held by
 * the planner: the test puts a two-host cluster with a RAC database into the PatchPlanner
 * singleton, calls updateOptions, and reads patch.plan and the wallet requirement back.
 * OPatchAutoOptions and PatchPlanner are singletons that outlive each test, so setUp registers
 * fresh options and tearDown undoes what the test set.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The options DBBaseProductSupport.updateOptions sets for the configuration of a new session's planner. */
public class DBProductSupportTest {

  @TempDir
  File tmp;
  private OPatchAutoOptions options;

  @BeforeEach
  public void setUp() throws Exception {
    Fixtures.freshPlanner(new File(tmp, "log"));
    options = OPatchAutoOptions.getInstance();
    options.registerOptions(new DBProductSupport().getOptions());
  }

  @AfterEach
  public void tearDown() throws Exception {
    // The options object is a singleton, so the plan, binary value and wallet's required flag are
    // cleared before re-registering, or the next test would see them.
    options.getOption("patch.plan").setValue(null);
    options.getOption("binary").setValue(null);
    options.getOption("wallet").setRequired(false);
    options.registerOptions(new DBProductSupport().getOptions());
    PatchPlanner.getInstance().cleanup();
  }

  @Test
  public void a19cGridHomeRequiresTheWalletAndBinaryLeavesThePlan() throws Exception {
    Fixtures.Cluster cluster = new Fixtures.Cluster("/u01", Fixtures.localHost(), "node2");
    cluster.addRacDatabase("racdb", "rac", 0, cluster.home("/u01/db", "rac", cluster.hosts));
    PatchPlanner.getInstance().setSystemInstance(cluster.si);
    // With nonrolling false, updateOptions picks the rolling plan crs-rolling for this cluster.
    options.getOption("nonrolling").setValue("false");
    new DBBaseProductSupport().updateOptions(options);
    assertEquals("crs-rolling", options.getOption("patch.plan").getValue());
    assertTrue(options.getOption("wallet").isRequired(), "a 19c Grid home needs -wallet");

    // -binary: a plan of the user's, left as given
    options.getOption("binary").setValue("true");
    // The plan is set after binary, so the second call sees a plan the user gave and must keep it.
    options.getOption("patch.plan").setValue("mine");
    new DBBaseProductSupport().updateOptions(options);
    assertEquals("mine", options.getOption("patch.plan").getValue());
  }
}
