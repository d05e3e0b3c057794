/* Stand-in for Oracle OPatchAuto's oracle.opatchauto.core.binary.OPatchPatchInfo: the id, unique id (UPI) and SQL
   flag of one patch installed in a home. A Serializable and JAXB-bindable bean (no-arg constructor, getter/setter
   pairs); two infos are equal when all three values are. */
package oracle.opatchauto.core.binary;

import java.io.Serializable;

public class OPatchPatchInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private String patchID;
  private String uniquePatchID;
  private boolean sqlPatch;

  public String getPatchID() {
    return patchID;
  }

  public void setPatchID(String patchID) {
    this.patchID = patchID;
  }

  public String getUniquePatchID() {
    return uniquePatchID;
  }

  public void setUniquePatchID(String uniquePatchID) {
    this.uniquePatchID = uniquePatchID;
  }

  public boolean isSQLPatch() {
    return sqlPatch;
  }

  public void setSQLPatch(boolean sqlPatch) {
    this.sqlPatch = sqlPatch;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof OPatchPatchInfo)) {
      return false;
    }
    OPatchPatchInfo other = (OPatchPatchInfo) o;
    return same(patchID, other.patchID) && same(uniquePatchID, other.uniquePatchID) && sqlPatch == other.sqlPatch;
  }

  private static boolean same(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int hashCode() {
    int h = patchID == null ? 0 : patchID.hashCode();
    h = 31 * h + (uniquePatchID == null ? 0 : uniquePatchID.hashCode());
    return 31 * h + (sqlPatch ? 1 : 0);
  }

  @Override
  public String toString() {
    return "PatchID=" + patchID + ", UniquePatchID=" + uniquePatchID + ", SQLPatch=" + sqlPatch;
  }
}
