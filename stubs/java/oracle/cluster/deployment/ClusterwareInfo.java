/* Stand-in for Oracle Clusterware's oracle.cluster.deployment.ClusterwareInfo: what is configured and running
   (crsctl check crs/has, crsctl query crs activeversion/releaseversion, olsnodes roles, databases registered), read
   from the clusterware state file of the Grid home given (see ClusterwareState.find). All nodes are this machine. */
package oracle.cluster.deployment;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import oracle.cluster.common.ClusterwareState;
import oracle.cluster.common.NodeRole;
import oracle.cluster.install.InstallException;
import oracle.ops.mgmt.cluster.ClusterInfoException;
import oracle.ops.mgmt.cluster.NoSuchCRSHomeException;
import oracle.ops.mgmt.cluster.NoSuchExecutableException;
import oracle.ops.mgmt.cluster.Version;

/**
 * Each query looks up the clusterware state afresh through ClusterwareState.find, so nothing is
 * cached between calls; a state that cannot be found counts as not configured, which makes the
 * boolean checks false and the other queries throw. The value of configured() chooses the case:
 * only "crs" passes the clusterware checks, while anything but "none" passes those that also
 * accept Oracle Restart. Node arguments go through the private node helper, which throws for a
 * name the state does not know. Version lookups first require the Grid home directory to exist.
 */
public class ClusterwareInfo {

  public boolean isCRSConfigured(String gridHome) throws InstallException {
    ClusterwareState state = ClusterwareState.find(gridHome);
    return state != null && "crs".equals(state.configured());
  }

  public boolean isHAConfigured(String gridHome) throws InstallException {
    ClusterwareState state = ClusterwareState.find(gridHome);
    return state != null && "has".equals(state.configured());
  }

  public boolean isCRSRunning(String gridHome) throws InstallException {
    ClusterwareState state = ClusterwareState.find(gridHome);
    return state != null && "crs".equals(state.configured()) && state.isStackOnline(state.localNode());
  }

  public boolean isCRSRunning(String gridHome, String node) throws InstallException {
    ClusterwareState state = ClusterwareState.find(gridHome);
    if (state == null || !"crs".equals(state.configured())) {
      return false;
    }
    return state.isStackOnline(node(state, node));
  }

  public boolean isCRSRunning(String gridHome, Version version) throws InstallException {
    return isCRSRunning(gridHome);
  }

  public boolean isCRSRunning(String gridHome, String node, Version version) throws InstallException {
    return isCRSRunning(gridHome, node);
  }

  public boolean isHARunning(String gridHome) throws InstallException {
    ClusterwareState state = ClusterwareState.find(gridHome);
    return state != null && !"none".equals(state.configured()) && state.isStackOnline(state.localNode());
  }

  public boolean isHARunning(String gridHome, String node) throws InstallException {
    ClusterwareState state = ClusterwareState.find(gridHome);
    if (state == null || "none".equals(state.configured())) {
      return false;
    }
    return state.isStackOnline(node(state, node));
  }

  public String getCRSActiveVersionString(String gridHome)
      throws NoSuchExecutableException, NoSuchCRSHomeException, ClusterInfoException, InstallException {
    return version(gridHome, "version.active");
  }

  public String getCRSReleaseVersionString(String gridHome)
      throws NoSuchExecutableException, NoSuchCRSHomeException, ClusterInfoException, InstallException {
    return version(gridHome, "version.release");
  }

  public String getSIHAReleaseVersionString(String gridHome)
      throws NoSuchExecutableException, NoSuchCRSHomeException, ClusterInfoException, InstallException {
    return version(gridHome, "version.release");
  }

  public String getCRSHome(Version version) throws InstallException {
    ClusterwareState state = ClusterwareState.find(null);
    if (state == null || !"crs".equals(state.configured())) {
      throw new InstallException("Oracle Clusterware is not configured on this node");
    }
    return state.getGridHome();
  }

  public String getHAHome(String ouiLoc) throws InstallException {
    ClusterwareState state = ClusterwareState.find(ouiLoc == null ? null : new File(ouiLoc).getParent());
    if (state == null || !"has".equals(state.configured())) {
      throw new InstallException("Oracle Restart is not configured on this node");
    }
    return state.getGridHome();
  }

  /** Node name to its configured role, for every node of the cluster. */
  public HashMap getClusterNodeActiveRoles(String gridHome) throws InstallException {
    ClusterwareState state = ClusterwareState.find(gridHome);
    if (state == null || !"crs".equals(state.configured())) {
      throw new InstallException("Oracle Clusterware is not configured in " + gridHome);
    }
    HashMap<String, NodeRole> roles = new HashMap<String, NodeRole>();
    for (String n : state.list("nodes")) {
      roles.put(n, new NodeRole(state.get("node." + n + ".role", "hub")));
    }
    return roles;
  }

  public NodeRole getNodeConfigRole(String gridHome, String node) throws InstallException {
    ClusterwareState state = ClusterwareState.find(gridHome);
    if (state == null || "none".equals(state.configured())) {
      throw new InstallException("Neither Oracle Clusterware nor Oracle Restart is configured in " + gridHome);
    }
    return new NodeRole(state.get("node." + node(state, node) + ".role", "hub"));
  }

  public List<String> getHAManagedDatabases(String gridHome) throws InstallException {
    ClusterwareState state = ClusterwareState.find(gridHome);
    if (state == null || "none".equals(state.configured())) {
      throw new InstallException("Neither Oracle Clusterware nor Oracle Restart is configured in " + gridHome);
    }
    return state.list("databases");
  }

  private static String node(ClusterwareState state, String node) throws InstallException {
    String n = state.nodeName(node);
    if (n == null) {
      throw new InstallException("Node " + node + " is not a node of the cluster");
    }
    return n;
  }

  private static String version(String gridHome, String key) throws NoSuchCRSHomeException, ClusterInfoException {
    if (gridHome == null || !new File(gridHome).isDirectory()) {
      throw new NoSuchCRSHomeException("Grid home " + gridHome + " does not exist");
    }
    ClusterwareState state = ClusterwareState.find(gridHome);
    if (state == null || "none".equals(state.configured())) {
      throw new ClusterInfoException("Neither Oracle Clusterware nor Oracle Restart is configured in " + gridHome);
    }
    String v = state.get(key);
    if (v == null) {
      throw new ClusterInfoException("No " + key + " in " + state.getGridHome() + File.separator
          + ClusterwareState.STATE_FILE);
    }
    return v;
  }
}
