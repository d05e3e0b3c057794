/* Stand-in for Oracle's system model class dbmodel.db_crs.DBInstance: a database instance (RAC instance or single-instance database). */
package dbmodel.db_crs;

import dbmodel.common.BaseSWComponent;

public abstract class DBInstance extends BaseSWComponent {

  public String getInstanceName() {
    return get("instanceName");
  }

  public void setInstanceName(String instanceName) {
    set("instanceName", instanceName);
  }
}
