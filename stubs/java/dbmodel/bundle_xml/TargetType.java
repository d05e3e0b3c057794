/* Stand-in for Oracle's dbmodel.bundle_xml.TargetType: a <target-type type="EM target type" version="..."/> of a
   sub-patch in an engineered-system bundle.xml. */
package dbmodel.bundle_xml;

import dbmodel.common.EMtargetTypes;

public class TargetType {

  private EMtargetTypes type;
  private String version;

  public TargetType(EMtargetTypes type, String version) {
    this.type = type;
    this.version = version;
  }

  public EMtargetTypes getType() {
    return type;
  }

  public String getVersion() {
    return version;
  }
}
