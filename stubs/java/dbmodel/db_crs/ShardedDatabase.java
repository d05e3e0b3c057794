/* Stand-in for Oracle's system model class dbmodel.db_crs.ShardedDatabase: a sharded database (the root target of a sharding topology). */
package dbmodel.db_crs;

import dbmodel.common.AbstractBaseTarget;
import java.util.List;

public class ShardedDatabase extends AbstractBaseTarget {

  public List<ShardSpace> getShardSpaces() {
    return get("shardSpaces");
  }

  public void setShardSpaces(List<ShardSpace> shardSpaces) {
    set("shardSpaces", shardSpaces);
  }

  public List<CRSCluster> getCrs() {
    return get("crs");
  }

  public void setCrs(List<CRSCluster> crs) {
    set("crs", crs);
  }

  public List<HAS> getHas() {
    return get("has");
  }

  public void setHas(List<HAS> has) {
    set("has", has);
  }

  public String getShardingType() {
    return get("shardingType");
  }

  public void setShardingType(String shardingType) {
    set("shardingType", shardingType);
  }

  public String getReplicationType() {
    return get("replicationType");
  }

  public void setReplicationType(String replicationType) {
    set("replicationType", replicationType);
  }
}
