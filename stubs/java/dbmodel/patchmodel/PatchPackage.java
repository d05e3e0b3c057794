/* Stand-in for Oracle's patch model class dbmodel.patchmodel.PatchPackage: what a patch validator/generator learns
   about a patch (id, location, automation XML contents, applicability). */
package dbmodel.patchmodel;

import java.util.List;

public abstract class PatchPackage {

  private String patchID;
  private String patchLocation;
  private Boolean rollingPatch;
  private String version;
  private String resourceBundle;
  private List<String> autoXmls;
  private String automationXmlLocation;
  private String patchTool;
  private List<String> applicableTargets;
  private List<String> supportedPlatforms;

  public String getPatchID() {
    return patchID;
  }

  public void setPatchID(String patchID) {
    this.patchID = patchID;
  }

  public String getPatchLocation() {
    return patchLocation;
  }

  public void setPatchLocation(String patchLocation) {
    this.patchLocation = patchLocation;
  }

  public Boolean getRollingPatch() {
    return rollingPatch;
  }

  public void setRollingPatch(Boolean rollingPatch) {
    this.rollingPatch = rollingPatch;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getResourceBundle() {
    return resourceBundle;
  }

  public void setResourceBundle(String resourceBundle) {
    this.resourceBundle = resourceBundle;
  }

  public List<String> getAutoXmls() {
    return autoXmls;
  }

  public void setAutoXmls(List<String> autoXmls) {
    this.autoXmls = autoXmls;
  }

  public void setAutomationXmlLocation(String automationXmlLocation) {
    this.automationXmlLocation = automationXmlLocation;
  }

  public String getPatchTool() {
    return patchTool;
  }

  public void setPatchTool(String patchTool) {
    this.patchTool = patchTool;
  }

  public List<String> getApplicableTargets() {
    return applicableTargets;
  }

  public void setApplicableTargets(List<String> applicableTargets) {
    this.applicableTargets = applicableTargets;
  }

  public List<String> getSupportedPlatforms() {
    return supportedPlatforms;
  }

  public void setSupportedPlatforms(List<String> supportedPlatforms) {
    this.supportedPlatforms = supportedPlatforms;
  }
}
