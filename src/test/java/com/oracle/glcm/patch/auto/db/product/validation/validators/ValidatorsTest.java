/*
 * Builds a system instance by hand with two hosts and one shared single-instance database home,
 * wires it into the planner, and runs DBStatusValidation twice. The first run happens while the
 * database runs; the second follows stopping it with the home's srvctl. Parameters are stored by
 * ValidationParamKey ordinal. The config graph is taken from the planner after setSystemInstance,
 * so it is built from this instance. Each test starts with a fresh planner and cleans it up
 * afterwards.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.SystemInstance;
import dbmodel.common.Host;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DBStatusValidation on a shared home: its database runs, as the stand-in srvctl reports, then it is stopped. */
public class ValidatorsTest {

  @TempDir
  File tmp;

  @BeforeEach
  public void setUp() throws Exception {
    Fixtures.freshPlanner(new File(tmp, "log"));
  }

  @AfterEach
  public void tearDown() {
    PatchPlanner.getInstance().cleanup();
  }

  /**
   * Runs one validator and returns its single result; any other number of results fails the test
   * here instead of being ignored.
   */
  private static ValidationResult only(IValidator validator, ValidationParam params) {
    List<ValidationResult> results = validator.validate(params).getValidationResultList();
    assertEquals(1, results.size());
    return results.get(0);
  }

  @Test
  public void sharedHomeWhoseDatabaseRunsFailsDatabaseStatus() throws Exception {
    File m = Fixtures.machine(new File(tmp, "m").toPath(), "siha").toFile();
    File db = new File(m, "dbhome_1");
    Host local = new Host();
    local.setName(Fixtures.localHost());
    local.setHostName(Fixtures.localHost());
    local.setNodeName(Fixtures.localHost());
    Host other = new Host();
    other.setName("node2");
    other.setHostName("node2");
    other.setNodeName("node2");
    OracleHome home = new OracleHome();
    // Name and path are both the dbhome_1 directory of the prepared layout, whose bin/srvctl is
    // used below.
    home.setName(db.getPath());
    home.setPath(db.getPath());
    home.setHomeType("sidb");
    // The home is shared by the local host and node2, which matches the failure reason expected
    // below for a database running on other nodes of a shared home.
    home.setIsShared(true);
    home.setHosts(Arrays.asList(local, other));
    // The home lists one top-level OUI component, oracle.server at 12.2.0.1.0.
    OUIComponent server = new OUIComponent();
    server.setName("oracle.server");
    server.setVersion("12.2.0.1.0");
    home.getTopLevelOUI().add(server);
    SystemInstance si = new SystemInstance();
    si.getEntities().addAll(Arrays.asList(local, other, home));
    PatchPlanner.getInstance().setSystemInstance(si);
    ValidationParam params = new ValidationParam();
    // Each key's ordinal is its slot in the parameters; remote patching is set to false.
    params.set(ValidationParamKey.SYSTEM_INST.ordinal(), si);
    params.set(ValidationParamKey.CONFIG_GRAPH.ordinal(), PatchPlanner.getInstance().getConfigGraph());
    params.set(ValidationParamKey.REMOTE_PATCHING.ordinal(), false);

    // srvctl (Clusterware stand-in) reports orcl running from the shared home
    ValidationResult running = only(new DBStatusValidation("siha"), params);
    assertEquals(DBValidationFailureReason.DB_RUNNING_OTHER_NODES_SHARED_HOME, running.getFailureReason());

    // Stops orcl with the same home's srvctl, so the next validation run must report success.
    Fixtures.run(new File(db, "bin/srvctl").getPath(), "stop", "database", "-d", "orcl");
    assertEquals(ValidationResult.ValidationStatus.SUCCESS, only(new DBStatusValidation("siha"), params).getStatus());
  }
}
