/* Stand-in for Oracle's system model class dbmodel.db_crs.ShardProperty: the catalog facts of one shard (from the GSM catalog). A plain value,
   not a target. */
package dbmodel.db_crs;

import dbmodel.BaseClass;

public class ShardProperty extends BaseClass {

  public String getShardName() {
    return get("shardName");
  }

  public void setShardName(String shardName) {
    set("shardName", shardName);
  }

  public String getShardHost() {
    return get("shardHost");
  }

  public void setShardHost(String shardHost) {
    set("shardHost", shardHost);
  }

  public String getShardGroupName() {
    return get("shardGroupName");
  }

  public void setShardGroupName(String shardGroupName) {
    set("shardGroupName", shardGroupName);
  }

  public String getShardSpaceName() {
    return get("shardSpaceName");
  }

  public void setShardSpaceName(String shardSpaceName) {
    set("shardSpaceName", shardSpaceName);
  }

  public String getShardVersion() {
    return get("shardVersion");
  }

  public void setShardVersion(String shardVersion) {
    set("shardVersion", shardVersion);
  }

  public String getDbType() {
    return get("dbType");
  }

  public void setDbType(String dbType) {
    set("dbType", dbType);
  }

  public String getIsPrimary() {
    return get("isPrimary");
  }

  public void setIsPrimary(String isPrimary) {
    set("isPrimary", isPrimary);
  }

  public String getIsDatabaseUp() {
    return get("isDatabaseUp");
  }

  public void setIsDatabaseUp(String isDatabaseUp) {
    set("isDatabaseUp", isDatabaseUp);
  }

  public String getOraceHomePath() {
    return get("oraceHomePath");
  }

  public void setOraceHomePath(String oraceHomePath) {
    set("oraceHomePath", oraceHomePath);
  }

  public String getStatus() {
    return get("status");
  }

  public void setStatus(String status) {
    set("status", status);
  }

  public String getGoldenGateHome() {
    return get("goldenGateHome");
  }

  public void setGoldenGateHome(String goldenGateHome) {
    set("goldenGateHome", goldenGateHome);
  }

  public String getGoldenGateVersion() {
    return get("goldenGateVersion");
  }

  public void setGoldenGateVersion(String goldenGateVersion) {
    set("goldenGateVersion", goldenGateVersion);
  }

  public Integer getDrsetNumber() {
    return get("drsetNumber");
  }

  public void setDrsetNumber(Integer drsetNumber) {
    set("drsetNumber", drsetNumber);
  }

  public void setConnectString(String connectString) {
    set("connectString", connectString);
  }

  public void setRegion(Region region) {
    set("region", region);
  }
}
