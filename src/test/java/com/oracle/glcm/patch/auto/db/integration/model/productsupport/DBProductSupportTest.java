package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.SystemInstance;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.HAS;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Which DB product support a session gets, and the plan it chooses for the configuration it finds. */
public class DBProductSupportTest {

  private File tmp;
  private OPatchAutoOptions options;

  @BeforeEach
  public void setUp() throws Exception {
    tmp = Fixtures.tempDir("dbps");
    Fixtures.freshPlanner(new File(tmp, "log"));
    options = OPatchAutoOptions.getInstance();
    options.registerOptions(new DBProductSupport().getOptions());
  }

  @AfterEach
  public void tearDown() throws Exception {
    options.getOption("patch.plan").setValue(null);
    options.getOption("binary").setValue(null);
    options.getOption("wallet").setRequired(false);
    options.registerOptions(new DBProductSupport().getOptions());
    PatchPlanner.getInstance().cleanup();
    Fixtures.deleteTree(tmp);
  }

  @Test
  public void shardingOrDataGuardOptionsSelectTheSdbSupport() throws Exception {
    DBProductSupport plain = new DBProductSupport();
    plain.initialize(OPatchAutoCommand.lsplans, options);
    assertEquals(Arrays.asList("siha", "crs-rolling", "crs-nonrolling"), Arrays.asList(plain.getPatchPlans().toArray()));

    for (String option : new String[] {"sdb", "dg", "shardgroup"}) {
      options.registerOptions(new DBProductSupport().getOptions());
      options.getOption(option).setValue(option.equals("shardgroup") ? "sg1" : "true");
      DBProductSupport sdb = new DBProductSupport();
      sdb.initialize(OPatchAutoCommand.lsplans, options);
      assertEquals(Collections.singleton("shardoption"), sdb.getPatchPlans(), option);
    }
  }

  /** The plan DBBaseProductSupport.updateOptions sets for the configuration of a new session's planner. */
  private String planFor(SystemInstance si, String nonrolling) throws OPatchAutoException {
    Fixtures.freshPlanner(new File(tmp, "log")).setSystemInstance(si);
    options.getOption("nonrolling").setValue(nonrolling);
    options.getOption("patch.plan").setValue(null);
    new DBBaseProductSupport().updateOptions(options);
    return options.getOption("patch.plan").getValue();
  }

  private static SystemInstance siha() {
    SystemInstance si = new SystemInstance();
    Host host = new Host();
    host.setName(Fixtures.localHost());
    host.setHostName(Fixtures.localHost());
    host.setNodeName(Fixtures.localHost());
    OracleHome grid = new OracleHome();
    grid.setName("/u01/siha");
    grid.setPath("/u01/siha");
    grid.setHomeType("siha");
    grid.setHosts(Arrays.asList(host));
    HAS has = new HAS();
    has.setName("has");
    has.setVersion("19.0.0.0.0");
    has.setHost(host);
    has.setRuns_from(grid);
    si.getEntities().addAll(Arrays.asList(has, host, grid));
    si.setTop(has);
    return si;
  }

  @Test
  public void planFollowsTopologyAndNonrolling() throws Exception {
    assertEquals("siha", planFor(siha(), "false"));
    OPatchAutoException e = assertThrows(OPatchAutoException.class, () -> planFor(siha(), "true"));
    assertEquals(72056, e.getMessageID());

    Fixtures.Cluster cluster = new Fixtures.Cluster("/u01", Fixtures.localHost(), "node2");
    cluster.addRacDatabase("racdb", "rac", 0, cluster.home("/u01/db", "rac", cluster.hosts));
    assertEquals("crs-rolling", planFor(cluster.si, "false"));
    assertTrue(options.getOption("wallet").isRequired(), "a 19c Grid home needs -wallet");
    assertEquals("crs-nonrolling", planFor(cluster.si, "true"));

    // -binary: a plan of the user's, left as given
    options.getOption("binary").setValue("true");
    options.getOption("patch.plan").setValue("mine");
    new DBBaseProductSupport().updateOptions(options);
    assertEquals("mine", options.getOption("patch.plan").getValue());
  }
}
