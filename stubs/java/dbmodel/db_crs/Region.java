/* Stand-in for Oracle's system model class dbmodel.db_crs.Region: a region of a sharded database. A plain value, not a target. */
package dbmodel.db_crs;

import dbmodel.BaseClass;

public class Region extends BaseClass {

  public void setRegionName(String regionName) {
    set("regionName", regionName);
  }
}
