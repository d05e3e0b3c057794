/* Stand-in for Oracle's system model class dbmodel.db_crs.SIDatabase: a single-instance database. */
package dbmodel.db_crs;

import java.util.List;

public class SIDatabase extends DBInstance {

  public String getDatabaseName() {
    return get("databaseName");
  }

  public void setDatabaseName(String databaseName) {
    set("databaseName", databaseName);
  }

  public String getDataguardStatus() {
    return get("dataguardStatus");
  }

  public DB getDBsystemInterface() {
    return get("DBsystemInterface");
  }

  public boolean getPrimary() {
    return getFlag("primary");
  }

  public void setPrimary(boolean primary) {
    set("primary", primary);
  }

  public boolean getStandby() {
    return getFlag("standby");
  }

  public void setStandby(boolean standby) {
    set("standby", standby);
  }

  public List<PDB> getPDB() {
    return get("PDB");
  }

  public void setPDB(List<PDB> value) {
    set("PDB", value);
  }

  public ShardProperty getShardProperty() {
    return get("shardProperty");
  }

  public void setShardProperty(ShardProperty shardProperty) {
    set("shardProperty", shardProperty);
  }

  public void setGoldenGateInstance(GoldenGateInstance goldenGateInstance) {
    set("goldenGateInstance", goldenGateInstance);
  }
}
