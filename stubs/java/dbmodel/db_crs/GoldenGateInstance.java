/* Stand-in for Oracle's system model class dbmodel.db_crs.GoldenGateInstance: a GoldenGate installation replicating a shard. */
package dbmodel.db_crs;

import dbmodel.common.AbstractBaseTarget;

public class GoldenGateInstance extends AbstractBaseTarget {

  public void setGoldenGateHome(String goldenGateHome) {
    set("goldenGateHome", goldenGateHome);
  }

  public void setOwner(String owner) {
    set("owner", owner);
  }
}
