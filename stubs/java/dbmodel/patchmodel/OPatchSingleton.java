/* Stand-in for Oracle's patch model class dbmodel.patchmodel.OPatchSingleton: a one-off patch applied by OPatch
   (etc/config/inventory.xml, actions.xml, patchmd.xml). */
package dbmodel.patchmodel;

public class OPatchSingleton extends GenericSingletonPatch {

  private String minimumOPatchVersion;
  private Boolean instanceShutdownPatch;
  private Boolean sqlPatch;
  private Boolean sqlPatchUpgradeMode;
  private String patchMDxml;
  private String upi;

  public String getMinimumOPatchVersion() {
    return minimumOPatchVersion;
  }

  public void setMinimumOPatchVersion(String minimumOPatchVersion) {
    this.minimumOPatchVersion = minimumOPatchVersion;
  }

  public Boolean getInstanceShutdownPatch() {
    return instanceShutdownPatch;
  }

  public void setInstanceShutdownPatch(Boolean instanceShutdownPatch) {
    this.instanceShutdownPatch = instanceShutdownPatch;
  }

  public Boolean getSqlPatch() {
    return sqlPatch;
  }

  public void setSqlPatch(Boolean sqlPatch) {
    this.sqlPatch = sqlPatch;
  }

  public Boolean getSqlPatchUpgradeMode() {
    return sqlPatchUpgradeMode;
  }

  public void setSqlPatchUpgradeMode(Boolean sqlPatchUpgradeMode) {
    this.sqlPatchUpgradeMode = sqlPatchUpgradeMode;
  }

  public String getPatchMDxml() {
    return patchMDxml;
  }

  public void setPatchMDxml(String patchMDxml) {
    this.patchMDxml = patchMDxml;
  }

  public String getUPI() {
    return upi;
  }

  public void setUPI(String upi) {
    this.upi = upi;
  }
}
