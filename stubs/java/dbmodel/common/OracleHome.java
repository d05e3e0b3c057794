/* Stand-in for Oracle's system model class dbmodel.common.OracleHome: an Oracle home (software installation) with
   its inventory facts, the hosts it is on and the components running from it. */
package dbmodel.common;

import java.util.List;

public class OracleHome extends AbstractBaseTarget {

  public OracleHome() {
    set("isShared", Boolean.FALSE);
  }

  public String getPath() {
    return get("path");
  }

  public void setPath(String path) {
    set("path", path);
  }

  /** "crs", "rac", "siha" or "sidb". */
  public String getHomeType() {
    return get("homeType");
  }

  public void setHomeType(String homeType) {
    set("homeType", homeType);
  }

  public String getHomeName() {
    return get("homeName");
  }

  public void setHomeName(String homeName) {
    set("homeName", homeName);
  }

  public String getOwner() {
    return get("owner");
  }

  public void setOwner(String owner) {
    set("owner", owner);
  }

  public List<Host> getHosts() {
    return get("hosts");
  }

  public void setHosts(List<Host> hosts) {
    set("hosts", hosts);
  }

  public Boolean getIsShared() {
    return get("isShared");
  }

  public void setIsShared(Boolean isShared) {
    set("isShared", isShared);
  }

  public List<AbstractBaseTarget> getInstalledSWComponents() {
    return get("installedSWComponents");
  }

  public void setInstalledSWComponents(List<AbstractBaseTarget> installedSWComponents) {
    set("installedSWComponents", installedSWComponents);
  }

  /** For a clone: the home it was cloned from. */
  public OracleHome getOriginalOracleHome() {
    return get("originalOracleHome");
  }

  public void setOriginalOracleHome(OracleHome originalOracleHome) {
    set("originalOracleHome", originalOracleHome);
  }

  public String getOracleBaseLocation() {
    return get("oracleBaseLocation");
  }

  public void setOracleBaseLocation(String oracleBaseLocation) {
    set("oracleBaseLocation", oracleBaseLocation);
  }

  /** Path of the oraInst.loc the home uses. */
  public String getCentralInvPtr() {
    return get("centralInvPtr");
  }

  public void setCentralInvPtr(String centralInvPtr) {
    set("centralInvPtr", centralInvPtr);
  }

  /** The inventory pointer location (oraInst.loc) to use for this home. */
  public String getInventoryLocation() {
    return get("inventoryLocation");
  }

  public void setInventoryLocation(String inventoryLocation) {
    set("inventoryLocation", inventoryLocation);
  }

  public String getDescription() {
    return get("description");
  }

  public void setDescription(String description) {
    set("description", description);
  }

  public String getARUId() {
    return get("ARUId");
  }

  public void setARUId(String aruId) {
    set("ARUId", aruId);
  }

  public String getPlatform() {
    return get("platform");
  }

  public void setPlatform(String platform) {
    set("platform", platform);
  }

  public List<BasePatch> getPatches() {
    return get("patches");
  }

  public void setPatches(List<BasePatch> patches) {
    set("patches", patches);
  }

  public List<OUIComponent> getTopLevelOUI() {
    return get("topLevelOUI");
  }

  public void setTopLevelOUI(List<OUIComponent> topLevelOUI) {
    set("topLevelOUI", topLevelOUI);
  }

  public String getHomeGuid() {
    return get("homeGuid");
  }

  public void setHomeGuid(String homeGuid) {
    set("homeGuid", homeGuid);
  }

  public String getOCM() {
    return get("OCM");
  }

  public void setOCM(String ocm) {
    set("OCM", ocm);
  }

  public List<OUIComponent> getTopComponents() {
    return get("topComponents");
  }

  public void setTopComponents(List<OUIComponent> topComponents) {
    set("topComponents", topComponents);
  }

  public String getVersionOPatch() {
    return get("versionOPatch");
  }

  public void setVersionOPatch(String versionOPatch) {
    set("versionOPatch", versionOPatch);
  }
}
