package com.oracle.glcm.patch.auto.db.product.validation.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.db.ChildJvm;
import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Validation rules of the plug-in that fail on the configuration they are given or find. */
public class ValidatorsTest {

  private File tmp;
  private final Fixtures.Reported reported = new Fixtures.Reported();

  @BeforeEach
  public void setUp() throws Exception {
    tmp = Fixtures.tempDir("val");
    Fixtures.freshPlanner(new File(tmp, "log"));
    Reporting.addRecipient(reported);
  }

  @AfterEach
  public void tearDown() {
    Reporting.removeRecipient(reported);
    PatchPlanner.getInstance().cleanup();
    Fixtures.deleteTree(tmp);
  }

  /** A cluster snapshot (the -topology / system snapshot file) with two RAC databases in Data Guard. */
  private SystemInstance snapshot(String crsVersion, String salesRole) throws Exception {
    String xml = "<system-instance top=\"c\">\n"
        + "  <target class=\"dbmodel.db_crs.CRSCluster\" id=\"c\"><property name=\"name\">cluster1</property>"
        + "<property name=\"version\">" + crsVersion + "</property>"
        + "<property name=\"dbRAC\"><list><ref id=\"d1\"/><ref id=\"d2\"/></list></property></target>\n"
        + "  <target class=\"dbmodel.db_crs.RACDatabase\" id=\"d1\"><property name=\"name\">sales</property>"
        + "<property name=\"dataguardStatus\">" + salesRole + "</property></target>\n"
        + "  <target class=\"dbmodel.db_crs.RACDatabase\" id=\"d2\"><property name=\"name\">hr</property>"
        + "<property name=\"dataguardStatus\">PHYSICAL STANDBY</property></target>\n"
        + "</system-instance>\n";
    return new SystemInstance().readFile(Fixtures.write(new File(tmp, "topology.xml"), xml));
  }

  private static ValidationResult only(IValidator validator, ValidationParam params) {
    List<ValidationResult> results = validator.validate(params).getValidationResultList();
    assertEquals(1, results.size());
    return results.get(0);
  }

  private static ValidationParam withSystem(SystemInstance si) {
    ValidationParam params = new ValidationParam();
    params.set(ValidationParamKey.SYSTEM_INST.ordinal(), si);
    return params;
  }

  @Test
  public void clusterRulesOnASnapshot() throws Exception {
    ValidationParam old = withSystem(snapshot("11.2.0.1.0", "LOGICAL STANDBY"));
    ValidationResult standby = only(new CRSLogicalStandbyNotUsedValidator(), old);
    assertEquals(ValidationResult.ValidationStatus.FAILED, standby.getStatus());
    assertEquals(DBValidationFailureReason.LOGICAL_STANDBY, standby.getFailureReason());
    assertEquals(Arrays.asList("sales"), Fixtures.names((List<AbstractBaseTarget>) standby.getPayload()));
    assertTrue(reported.text().contains("\tsales\n") && !reported.text().contains("hr\n"), reported.text());
    ValidationResult version = only(new CRSversionGreaterValidator("11.2.0.2"), old);
    assertEquals(DBValidationFailureReason.CRS_VERSION_NOT_SUPPORTED, version.getFailureReason());

    ValidationParam current = withSystem(snapshot("19.0.0.0.0", "PRIMARY"));
    assertEquals(ValidationResult.ValidationStatus.SUCCESS,
        only(new CRSLogicalStandbyNotUsedValidator(), current).getStatus());
    assertEquals(ValidationResult.ValidationStatus.SUCCESS,
        only(new CRSversionGreaterValidator("11.2.0.2"), current).getStatus());
  }

  @Test
  public void sharedHomeWhoseDatabaseRunsFailsDatabaseStatus() throws Exception {
    File m = ChildJvm.machine(new File(tmp, "m").toPath()).toFile();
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
    home.setName(db.getPath());
    home.setPath(db.getPath());
    home.setHomeType("sidb");
    home.setIsShared(true);
    home.setHosts(Arrays.asList(local, other));
    OUIComponent server = new OUIComponent();
    server.setName("oracle.server");
    server.setVersion("12.2.0.1.0");
    home.getTopLevelOUI().add(server);
    SystemInstance si = new SystemInstance();
    si.getEntities().addAll(Arrays.asList(local, other, home));
    PatchPlanner.getInstance().setSystemInstance(si);
    ValidationParam params = withSystem(si);
    params.set(ValidationParamKey.CONFIG_GRAPH.ordinal(), PatchPlanner.getInstance().getConfigGraph());
    params.set(ValidationParamKey.REMOTE_PATCHING.ordinal(), false);

    // srvctl (Clusterware stand-in) reports orcl running from the shared home
    ValidationResult running = only(new DBStatusValidation("siha"), params);
    assertEquals(DBValidationFailureReason.DB_RUNNING_OTHER_NODES_SHARED_HOME, running.getFailureReason());

    Process stop = new ProcessBuilder(new File(db, "bin/srvctl").getPath(), "stop", "database", "-d", "orcl")
        .redirectErrorStream(true).start();
    assertEquals(0, stop.waitFor());
    assertEquals(ValidationResult.ValidationStatus.SUCCESS, only(new DBStatusValidation("siha"), params).getStatus());
  }
}
