/* Stand-in for Oracle Universal Installer's oracle.sysman.oii.oiix.OiixEnvironmentOps: facts of the OS environment;
   ssgetCurrentGroupOfUserux gives the primary group of a Unix user (`id -gn <user>`), null if it cannot be found. */
package oracle.sysman.oii.oiix;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class OiixEnvironmentOps {

  public static String ssgetCurrentGroupOfUserux(String user) {
    try {
      ProcessBuilder pb = user == null ? new ProcessBuilder("id", "-gn") : new ProcessBuilder("id", "-gn", user);
      pb.redirectErrorStream(true);
      Process p = pb.start();
      BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line = r.readLine();
      r.close();
      if (p.waitFor() != 0 || line == null) {
        return null;
      }
      return line.trim();
    } catch (Exception e) {
      return null;
    }
  }
}
