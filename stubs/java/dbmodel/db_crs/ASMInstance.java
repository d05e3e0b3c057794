/* Stand-in for Oracle's system model class dbmodel.db_crs.ASMInstance: an ASM instance on one node. */
package dbmodel.db_crs;

import dbmodel.common.BaseSWComponent;

public class ASMInstance extends BaseSWComponent {

  public ASMCluster getASMcluster() {
    return get("ASMcluster");
  }
}
