/* Stand-in for Oracle Universal Installer's oracle.sysman.oii.oiip.oiipg.OiipgClusterOps: operations on cluster nodes.
   fileExistsOnNode stats the path locally when the node is this host (short names compared, case ignored; a cluster
   node named localhost is another node) and otherwise runs `ssh -o BatchMode=yes <node> test -e <path>`: exit 0 =
   exists, 1 = does not, anything else (node not reachable, no ssh) is an OiipgRemoteOpsException. */
package oracle.sysman.oii.oiip.oiipg;

import java.io.File;

import oracle.dbsysmodel.driver.sdk.util.OsysUtility;

public class OiipgClusterOps {

  public static boolean fileExistsOnNode(String node, String path) throws OiipgRemoteOpsException {
    if (isLocalNode(node)) {
      return new File(path).exists();
    }
    int rc;
    try {
      ProcessBuilder pb = new ProcessBuilder("ssh", "-o", "BatchMode=yes", node, "test", "-e", path);
      pb.redirectErrorStream(true);
      pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("/dev/null")));
      rc = pb.start().waitFor();
    } catch (Exception e) {
      throw new OiipgRemoteOpsException("Cannot check " + path + " on node " + node + ": " + e.getMessage());
    }
    if (rc == 0) {
      return true;
    }
    if (rc == 1) {
      return false;
    }
    throw new OiipgRemoteOpsException("Cannot check " + path + " on node " + node + " (ssh exit code " + rc + ")");
  }

  static boolean isLocalNode(String node) {
    if (node == null || node.length() == 0) {
      return true;
    }
    return shortName(node).equalsIgnoreCase(shortName(OsysUtility.getHostname()));
  }

  private static String shortName(String host) {
    int dot = host.indexOf('.');
    return dot == -1 ? host : host.substring(0, dot);
  }
}
