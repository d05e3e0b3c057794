/* Stand-in for Oracle's system model class dbmodel.db_crs.ASMCluster: the ASM instances of a cluster. */
package dbmodel.db_crs;

import dbmodel.common.AbstractBaseTarget;
import java.util.List;

public class ASMCluster extends AbstractBaseTarget {

  public List<ASMInstance> getASMinstances() {
    return get("ASMinstances");
  }

  public void setASMinstances(List<ASMInstance> value) {
    set("ASMinstances", value);
  }
}
