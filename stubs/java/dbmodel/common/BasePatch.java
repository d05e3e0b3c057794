/* Stand-in for Oracle's system model class dbmodel.common.BasePatch: a patch installed in an Oracle home (an entry of
   OracleHome.getPatches()). A plain value, not a target. */
package dbmodel.common;

import dbmodel.BaseClass;

public class BasePatch extends BaseClass {

  public String getPatchID() {
    return get("patchID");
  }

  public void setPatchID(String patchID) {
    set("patchID", patchID);
  }
}
