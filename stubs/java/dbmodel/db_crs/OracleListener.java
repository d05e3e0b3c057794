/* Stand-in for Oracle's system model class dbmodel.db_crs.OracleListener: a listener on one node. */
package dbmodel.db_crs;

import dbmodel.common.BaseSWComponent;

public class OracleListener extends BaseSWComponent {

  public DBInstance getDbInstances() {
    return get("dbInstances");
  }
}
