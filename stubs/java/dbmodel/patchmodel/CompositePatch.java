/* Stand-in for Oracle's patch model class dbmodel.patchmodel.CompositePatch: a composite patch (composite.xml) made of
   sub-patches. */
package dbmodel.patchmodel;

import java.util.List;

public class CompositePatch extends GenericPatch {

  private List<GenericSingletonPatch> subPatches;
  private Boolean instanceShutdownPatch;
  private String patchIdOfRollbackPatch;
  private String patchMDxml;
  private String minimumOPatchVersion;
  private Boolean sqlPatch;

  public List<GenericSingletonPatch> getSubPatches() {
    return subPatches;
  }

  public void setSubPatches(List<GenericSingletonPatch> subPatches) {
    this.subPatches = subPatches;
  }

  public Boolean getInstanceShutdownPatch() {
    return instanceShutdownPatch;
  }

  public void setInstanceShutdownPatch(Boolean instanceShutdownPatch) {
    this.instanceShutdownPatch = instanceShutdownPatch;
  }

  public String getPatchIdOfRollbackPatch() {
    return patchIdOfRollbackPatch;
  }

  public void setPatchIdOfRollbackPatch(String patchIdOfRollbackPatch) {
    this.patchIdOfRollbackPatch = patchIdOfRollbackPatch;
  }

  public String getPatchMDxml() {
    return patchMDxml;
  }

  public void setPatchMDxml(String patchMDxml) {
    this.patchMDxml = patchMDxml;
  }

  public void setMinimumOPatchVersion(String minimumOPatchVersion) {
    this.minimumOPatchVersion = minimumOPatchVersion;
  }

  public void setSqlPatch(Boolean sqlPatch) {
    this.sqlPatch = sqlPatch;
  }
}
