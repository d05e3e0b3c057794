/* Stand-in for Oracle Universal Installer's oracle.sysman.oii.oiix.OiixPathOps: path string helpers. */
package oracle.sysman.oii.oiix;

import java.io.File;

public class OiixPathOps {

  /** a and b joined by one file separator. */
  public static String concatPath(String a, String b) {
    if (a == null || a.length() == 0) {
      return b;
    }
    if (b == null || b.length() == 0) {
      return a;
    }
    boolean aEnds = a.endsWith("/") || a.endsWith(File.separator);
    boolean bStarts = b.startsWith("/") || b.startsWith(File.separator);
    if (aEnds && bStarts) {
      return a + b.substring(1);
    }
    return aEnds || bStarts ? a + b : a + File.separator + b;
  }

  /** The path with every '/' or '\' turned into this platform's file separator. */
  public static String getNativeForm(String path) {
    if (path == null) {
      return null;
    }
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }
}
