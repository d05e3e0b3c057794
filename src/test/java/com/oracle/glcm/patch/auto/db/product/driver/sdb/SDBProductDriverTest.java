package com.oracle.glcm.patch.auto.db.product.driver.sdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CatalogHomeConnectionValidator;

import dbmodel.SystemInstance;
import dbmodel.db_crs.DataGuard;
import dbmodel.db_crs.SIDatabase;
import dbmodel.db_crs.ShardedDatabase;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sharded topology read from a catalog (the H2 stand-in behind the thin driver stand-in). */
class SDBProductDriverTest {

  private static final String DIR_PROPERTY = "opatchauto.sdb.catalog.dir";

  @TempDir
  Path dir;

  private String host;
  private Path wallet;

  @BeforeEach
  void catalogAndWallet() throws Exception {
    host = InetAddress.getLocalHost().getHostName().split("\\.")[0];
    System.setProperty(DIR_PROPERTY, dir.toString());
    Connection c = DriverManager.getConnection("jdbc:h2:" + dir.resolve("CATDB") + ";MODE=Oracle", "sys", "pw");
    Statement s = c.createStatement();
    s.execute("RUNSCRIPT FROM 'stubs/sdb/catalog-schema.sql'");
    s.execute("INSERT INTO GSMADMIN_INTERNAL.CLOUD VALUES (0, 1)");
    s.execute(shard("sh1", "primary_sg", "Y", home("h1")));
    s.execute(shard("sh1_sb", "standby_sg", "N", home("h2")));
    c.close();
    wallet = Files.createDirectories(dir.resolve("wallet"));
    String secrets = "oracle/CATDB:jdbc/username=sys\noracle/CATDB:jdbc/password=pw\n"
        + "oracle/NOCAT:jdbc/username=sys\noracle/NOCAT:jdbc/password=pw\n"
        + "oracle/" + host + ":ssh/username=oracle\noracle/" + host + ":ssh/password=pw\n";
    Files.write(wallet.resolve("secrets.properties"), secrets.getBytes(StandardCharsets.UTF_8));
  }

  @AfterEach
  void clearSetting() {
    System.clearProperty(DIR_PROPERTY);
  }

  private String home(String name) throws Exception {
    Path h = Files.createDirectories(dir.resolve(name).resolve("OPatch"));
    Files.createFile(h.resolve("opatchauto"));
    return h.getParent().toString();
  }

  private String shard(String name, String group, String primary, String home) {
    return "INSERT INTO GSMADMIN_INTERNAL.SHA_DATABASES VALUES ('" + name + "', 'region1', '" + host + ":1521/" + name
        + "', '19.0.0.0.0', 'NON_RAC', '" + group + "', 1, 'shardspaceora', 'Y', '" + primary + "', '" + host + "', '"
        + home + "', 'REPLICATON_CONFIGURED')";
  }

  private CredentialManager credentials() throws Exception {
    CredentialManager cm = new CredentialManager();
    cm.setWallet(wallet.toFile(), null);
    return cm;
  }

  @Test
  void buildsTheShardedTopologyFromTheCatalog() throws Exception {
    SystemInstance si = new SDBProductDriver(host, "CATDB", "1521", credentials()).buildSystemInstance();

    ShardedDatabase sdb = (ShardedDatabase) si.getTop();
    assertEquals("Dataguard", sdb.getReplicationType());
    assertEquals("system-managed", sdb.getShardingType());
    assertEquals(2, sdb.getShardSpaces().get(0).getShardGroups().size());
    List<DataGuard> dgs = si.getTargetsOfType(DataGuard.class);
    assertEquals(1, dgs.size());
    assertEquals("sh1", dgs.get(0).getPrimary().getName());
    SIDatabase standby = (SIDatabase) dgs.get(0).getStandbyDatabases().get(0);
    assertEquals("sh1_sb", standby.getName());
    assertEquals(dir.resolve("h2").toString(), standby.getRuns_from().getPath());
  }

  @Test
  void catalogThatCannotBeReachedFailsValidationAndDiscovery() throws Exception {
    assertEquals(ValidationResult.ValidationStatus.SUCCESS, validate(host, "CATDB").getStatus());
    // no such host, no catalog database of that sid
    assertEquals(DBValidationFailureReason.INVALID_CATALOG_DETAILS, validate("nosuchhost.invalid", "CATDB").getFailureReason());
    assertEquals(DBValidationFailureReason.INVALID_CATALOG_DETAILS, validate(host, "NOCAT").getFailureReason());
    assertThrows(ProductDriverException.class,
        () -> new SDBProductDriver(host, "NOCAT", "1521", credentials()).buildSystemInstance());
  }

  private ValidationResult validate(String catalogHost, String sid) {
    ValidationParam p = new ValidationParam();
    p.set(ValidationParamKey.CATALOG_DB_HOST.ordinal(), catalogHost);
    p.set(ValidationParamKey.SID.ordinal(), sid);
    p.set(ValidationParamKey.PORT.ordinal(), "1521");
    p.set(ValidationParamKey.WALLET_LOC.ordinal(), wallet.toString());
    return new CatalogHomeConnectionValidator().validate(p).getValidationResultList().get(0);
  }
}
