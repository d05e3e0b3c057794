/* Stand-in for Oracle's system model class dbmodel.db_crs.RACDatabase: a RAC (or RAC One Node) database. */
package dbmodel.db_crs;

import dbmodel.common.AbstractBaseTarget;
import java.util.List;

public class RACDatabase extends AbstractBaseTarget {

  public List<RACDBInstance> getDbInstances() {
    return get("dbInstances");
  }

  public void setDbInstances(List<RACDBInstance> dbInstances) {
    set("dbInstances", dbInstances);
  }

  public String getDatabaseName() {
    return get("databaseName");
  }

  public void setDatabaseName(String databaseName) {
    set("databaseName", databaseName);
  }

  public String getDatabaseType() {
    return get("databaseType");
  }

  public void setDatabaseType(String databaseType) {
    set("databaseType", databaseType);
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
}
