/* Stand-in for Oracle's system model class dbmodel.db_crs.DB: the Data Guard view of a database (its primary, its standbys, the RAC or SI database). A plain value,
   not a target. */
package dbmodel.db_crs;

import dbmodel.BaseClass;
import java.util.List;

public class DB extends BaseClass {

  public DB getPrimary() {
    return get("primary");
  }

  public List<DB> getSecondary() {
    return get("secondary");
  }

  public RACDatabase getRAC() {
    return get("RAC");
  }

  public SIDatabase getSI() {
    return get("SI");
  }

  public boolean getUsingDataGuardBroker() {
    return getFlag("usingDataGuardBroker");
  }
}
