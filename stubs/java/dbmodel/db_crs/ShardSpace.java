/* Stand-in for Oracle's system model class dbmodel.db_crs.ShardSpace: a shard space of a sharded database. */
package dbmodel.db_crs;

import dbmodel.common.AbstractBaseTarget;
import java.util.List;

public class ShardSpace extends AbstractBaseTarget {

  public String getShardSpaceName() {
    return get("shardSpaceName");
  }

  public void setShardSpaceName(String shardSpaceName) {
    set("shardSpaceName", shardSpaceName);
  }

  public List<ShardGroup> getShardGroups() {
    return get("shardGroups");
  }

  public void setShardGroups(List<ShardGroup> shardGroups) {
    set("shardGroups", shardGroups);
  }

  public List<AbstractBaseTarget> getDatabases() {
    return get("databases");
  }

  public void setDatabases(List<AbstractBaseTarget> databases) {
    set("databases", databases);
  }

  public List<DataGuard> getDataGuards() {
    return get("dataGuards");
  }

  public void setDataGuards(List<DataGuard> dataGuards) {
    set("dataGuards", dataGuards);
  }
}
