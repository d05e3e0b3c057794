/* Stand-in for Oracle's patch model class dbmodel.patchmodel.Bundle: a patch made of sub-patches and described by a
   bundle.xml. */
package dbmodel.patchmodel;

import java.util.List;

public abstract class Bundle extends PatchPackage {

  private String bundleXml;
  private String bundleXmlLoc;
  private List<GenericPatch> subPatches;

  public String getBundleXml() {
    return bundleXml;
  }

  public void setBundleXml(String bundleXml) {
    this.bundleXml = bundleXml;
  }

  public String getBundleXmlLoc() {
    return bundleXmlLoc;
  }

  public void setBundleXmlLoc(String bundleXmlLoc) {
    this.bundleXmlLoc = bundleXmlLoc;
  }

  public List<GenericPatch> getSubPatches() {
    return subPatches;
  }

  public void setSubPatches(List<GenericPatch> subPatches) {
    this.subPatches = subPatches;
  }
}
