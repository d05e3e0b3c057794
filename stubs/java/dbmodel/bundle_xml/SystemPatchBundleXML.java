/* Stand-in for Oracle's dbmodel.bundle_xml.SystemPatchBundleXML: the content of an engineered-system bundle.xml
   (root <system-patch-bundle>), as read by dbmodel.util.BundleXmlHelper.readBundle. */
package dbmodel.bundle_xml;

import java.util.ArrayList;
import java.util.List;

public class SystemPatchBundleXML {

  /** <automation oplan-version="..."/> */
  public static class Automation {
    private String oplanVersion;

    public Automation(String oplanVersion) {
      this.oplanVersion = oplanVersion;
    }

    public String getOplanVersion() {
      return oplanVersion;
    }
  }

  /** <fvalue min-opatch-version="..."/> */
  public static class Fvalue {
    private String minOpatchVersion;

    public Fvalue(String minOpatchVersion) {
      this.minOpatchVersion = minOpatchVersion;
    }

    public String getMinOpatchVersion() {
      return minOpatchVersion;
    }
  }

  private String patchID;
  private Automation automation;
  private Fvalue fvalue;
  private final List<Subpatch> subpatches = new ArrayList<Subpatch>();

  public SystemPatchBundleXML(String patchID, Automation automation, Fvalue fvalue) {
    this.patchID = patchID;
    this.automation = automation;
    this.fvalue = fvalue;
  }

  public String getPatchID() {
    return patchID;
  }

  public Automation getAutomation() {
    return automation;
  }

  public Fvalue getFvalue() {
    return fvalue;
  }

  public List<Subpatch> getSubpatches() {
    return subpatches;
  }
}
