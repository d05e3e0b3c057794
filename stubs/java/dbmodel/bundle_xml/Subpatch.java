/* Stand-in for Oracle's dbmodel.bundle_xml.Subpatch: one <subpatch> of an engineered-system bundle.xml (patch id,
   directory inside the bundle, patching tool, rolling flag, target types). */
package dbmodel.bundle_xml;

import dbmodel.patchmodel.PatchingTool;

import java.util.ArrayList;
import java.util.List;

public class Subpatch {

  private String patchID;
  private String location;
  private PatchingTool patchingTool;
  private Boolean rolling;
  private final List<TargetType> targetTypes = new ArrayList<TargetType>();

  public Subpatch(String patchID, String location, PatchingTool patchingTool, Boolean rolling) {
    this.patchID = patchID;
    this.location = location;
    this.patchingTool = patchingTool;
    this.rolling = rolling;
  }

  public String getPatchID() {
    return patchID;
  }

  /** Directory of the sub-patch, relative to the bundle. */
  public String getLocation() {
    return location;
  }

  public PatchingTool getPatchingTool() {
    return patchingTool;
  }

  /** The rolling attribute, or null when absent. */
  public Boolean getRolling() {
    return rolling;
  }

  public List<TargetType> getTargetTypes() {
    return targetTypes;
  }
}
