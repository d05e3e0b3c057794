/* Stand-in for Oracle Universal Installer's oracle.sysman.oii.oiii.OiiiVersion: a dotted version such as
   "19.0.0.0.0" or "12.2.0.1.190416". Components compare as numbers (the leading digits of each; none = 0), left to
   right; a missing trailing component counts as 0, so "12.1" equals "12.1.0.0.0". */
package oracle.sysman.oii.oiii;

import java.util.ArrayList;
import java.util.List;

public class OiiiVersion {

  private final String verString;
  private final long[] parts;

  public OiiiVersion(String version) {
    this.verString = version;
    this.parts = parse(version);
  }

  public String getVerString() {
    return verString;
  }

  /** True when this version is strictly later than the other. */
  public boolean laterThan(OiiiVersion other) {
    return compareTo(other) > 0;
  }

  private int compareTo(OiiiVersion other) {
    int n = Math.max(parts.length, other.parts.length);
    for (int i = 0; i < n; i++) {
      long a = i < parts.length ? parts[i] : 0;
      long b = i < other.parts.length ? other.parts[i] : 0;
      if (a != b) {
        return a < b ? -1 : 1;
      }
    }
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof OiiiVersion && compareTo((OiiiVersion) o) == 0;
  }

  @Override
  public int hashCode() {
    int n = parts.length;
    while (n > 0 && parts[n - 1] == 0) {
      n--;
    }
    int h = 1;
    for (int i = 0; i < n; i++) {
      h = 31 * h + (int) (parts[i] ^ (parts[i] >>> 32));
    }
    return h;
  }

  @Override
  public String toString() {
    return verString;
  }

  /** The version with its last component replaced by 0: "19.3.0.0.190416" gives "19.3.0.0.0". */
  public static String maskLastVersionDigit(String version) {
    int dot = version.lastIndexOf('.');
    if (dot == -1) {
      return version;
    }
    return version.substring(0, dot + 1) + "0";
  }

  private static long[] parse(String version) {
    List<Long> list = new ArrayList<Long>();
    if (version != null && version.trim().length() > 0) {
      for (String part : version.trim().split("\\.")) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
          end++;
        }
        list.add(end == 0 ? 0L : Long.parseLong(part.substring(0, end)));
      }
    }
    long[] result = new long[list.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = list.get(i);
    }
    return result;
  }
}
