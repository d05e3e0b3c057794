/* Stand-in for Oracle's system model class dbmodel.db_crs.DataGuard: a Data Guard configuration (primary and standby databases) of a shard space. */
package dbmodel.db_crs;

import dbmodel.common.AbstractBaseTarget;
import java.util.List;

public class DataGuard extends AbstractBaseTarget {

  public AbstractBaseTarget getPrimary() {
    return get("primary");
  }

  public void setPrimary(AbstractBaseTarget primary) {
    set("primary", primary);
  }

  public List<AbstractBaseTarget> getStandbyDatabases() {
    return get("standbyDatabases");
  }

  public void setStandbyDatabases(List<AbstractBaseTarget> standbyDatabases) {
    set("standbyDatabases", standbyDatabases);
  }
}
