/* Stand-in for Oracle's system model class dbmodel.db_crs.ShardGroup: a shard group of a shard space. */
package dbmodel.db_crs;

import dbmodel.common.AbstractBaseTarget;
import java.util.List;

public class ShardGroup extends AbstractBaseTarget {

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

  public List<AbstractBaseTarget> getDatabases() {
    return get("databases");
  }

  public void setDatabases(List<AbstractBaseTarget> databases) {
    set("databases", databases);
  }
}
