/* Stand-in for Oracle's system model class dbmodel.db_crs.RACDBInstance: one instance of a RAC database. */
package dbmodel.db_crs;

public class RACDBInstance extends DBInstance {

  public RACDatabase getDbRAC() {
    return get("dbRAC");
  }

  public void setDbRAC(RACDatabase dbRAC) {
    set("dbRAC", dbRAC);
  }

  public String getIsRunning() {
    return get("isRunning");
  }

  public void setIsRunning(String isRunning) {
    set("isRunning", isRunning);
  }

  public HAS getCRS() {
    return get("CRS");
  }

  public void setGoldenGateInstance(GoldenGateInstance goldenGateInstance) {
    set("goldenGateInstance", goldenGateInstance);
  }
}
