/* Stand-in for Oracle OPatchAuto's oracle.opatchauto.core.binary.SessionPatches: classifies a patch directory:
   SYSTEM_PATCH when it holds bundle.xml, SINGLETON_PATCH when it holds etc/config/inventory.xml, COMPOSITE_PATCH when
   a sub-directory holds etc/config/inventory.xml and etc/config/composite.xml, else UNKNOWN. */
package oracle.opatchauto.core.binary;

import java.io.File;

public class SessionPatches {

  public enum PatchType {
    SYSTEM_PATCH,
    SINGLETON_PATCH,
    COMPOSITE_PATCH,
    UNKNOWN
  }

  private static final String ETC_CONFIG = "etc" + File.separator + "config" + File.separator;

  public static PatchType getPatchType(String patchLocation) {
    if (patchLocation == null) {
      return PatchType.UNKNOWN;
    }
    File dir = new File(patchLocation);
    if (new File(dir, "bundle.xml").isFile()) {
      return PatchType.SYSTEM_PATCH;
    }
    if (new File(dir, ETC_CONFIG + "inventory.xml").isFile()) {
      return PatchType.SINGLETON_PATCH;
    }
    File[] subDirs = dir.listFiles();
    if (subDirs != null) {
      for (File sub : subDirs) {
        if (new File(sub, ETC_CONFIG + "inventory.xml").isFile() && new File(sub, ETC_CONFIG + "composite.xml").isFile()) {
          return PatchType.COMPOSITE_PATCH;
        }
      }
    }
    return PatchType.UNKNOWN;
  }
}
