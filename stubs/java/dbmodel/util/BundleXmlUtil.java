/* Stand-in for Oracle's dbmodel.util.BundleXmlUtil: copies what an engineered-system bundle.xml says about a
   sub-patch (patching tool, rolling flag) onto the patch object made for it. */
package dbmodel.util;

import dbmodel.bundle_xml.Subpatch;
import dbmodel.patchmodel.GenericPatch;

public class BundleXmlUtil {

  public static void setMetadata(Subpatch subpatch, GenericPatch patch) {
    patch.setPatchTool(subpatch.getPatchingTool().toString());
    if (subpatch.getRolling() != null) {
      patch.setRollingPatch(subpatch.getRolling());
    }
  }
}
