/* Stand-in for Oracle's oracle.dbsysmodel.driver.sdk.util.OsysUtility: facts about this host for the product drivers.
   getHostname is the local host name as Java resolves it (may carry a domain); isRootAccess tells whether the
   effective user id is 0 (`id -u`); isSharedPath tells whether an Oracle home is on storage shared by the given nodes:
   it creates a marker file in the home and asks every other node whether it sees it (OiipgClusterOps.fileExistsOnNode,
   i.e. ssh); a home seen by no other node, or a failed check, is not shared. crsHome, crsStackUp and the sudo password
   are not needed for this check. */
package oracle.dbsysmodel.driver.sdk.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oracle.sysman.oii.oiip.oiipg.OiipgClusterOps;
import oracle.sysman.oii.oiip.oiipg.OiipgRemoteOpsException;

public class OsysUtility {

  public static String getHostname() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (IOException e) {
      return "localhost";
    }
  }

  public static boolean isRootAccess() throws Exception {
    Process p = new ProcessBuilder("id", "-u").start();
    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
    String uid = r.readLine();
    r.close();
    if (p.waitFor() != 0 || uid == null) {
      throw new IOException("Cannot run 'id -u' to find the effective user id.");
    }
    return "0".equals(uid.trim());
  }

  public static boolean isSharedPath(String crsHome, String path, String[] nodes, boolean crsStackUp, String password) {
    String local = shortName(getHostname());
    List<String> others = new ArrayList<String>();
    if (nodes != null) {
      for (String node : nodes) {
        if (node != null && !shortName(node).equalsIgnoreCase(local)) {
          others.add(node);
        }
      }
    }
    if (others.isEmpty()) {
      return false;
    }
    File marker = new File(path, ".opatchauto_shared_check_" + UUID.randomUUID());
    try {
      if (!marker.createNewFile()) {
        return false;
      }
    } catch (IOException e) {
      return false;
    }
    try {
      for (String node : others) {
        if (!OiipgClusterOps.fileExistsOnNode(node, marker.getAbsolutePath())) {
          return false;
        }
      }
      return true;
    } catch (OiipgRemoteOpsException e) {
      return false;
    } finally {
      marker.delete();
    }
  }

  private static String shortName(String host) {
    int dot = host.indexOf('.');
    return dot == -1 ? host : host.substring(0, dot);
  }
}
