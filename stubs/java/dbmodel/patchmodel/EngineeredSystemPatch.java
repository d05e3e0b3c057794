/* Stand-in for Oracle's patch model class dbmodel.patchmodel.EngineeredSystemPatch: an engineered-system bundle whose bundle.xml
   is read by BundleXmlHelper. */
package dbmodel.patchmodel;

import dbmodel.bundle_xml.SystemPatchBundleXML;

public class EngineeredSystemPatch extends Bundle {

  private SystemPatchBundleXML systemPatchBundleXML;
  private String minOPlanVersion;

  public void setSystemPatchBundleXML(SystemPatchBundleXML systemPatchBundleXML) {
    this.systemPatchBundleXML = systemPatchBundleXML;
  }

  public void setMinOPlanVersion(String minOPlanVersion) {
    this.minOPlanVersion = minOPlanVersion;
  }
}
