/* Stand-in for Oracle Clusterware's oracle.ops.mgmt.cluster.Cluster: the node list and the local node (olsnodes),
   from the keys nodes and local.node of the clusterware state file (see oracle.cluster.common.ClusterwareState). */
package oracle.ops.mgmt.cluster;

import java.util.List;

import oracle.cluster.common.ClusterwareState;

public class Cluster {

  public static String[] getNodes() throws ClusterInfoException {
    List<String> nodes = state().list("nodes");
    if (nodes.isEmpty()) {
      throw new ClusterInfoException("No node is configured");
    }
    return nodes.toArray(new String[nodes.size()]);
  }

  public static String getLocalNode() throws ClusterInfoException {
    String local = state().localNode();
    if (local == null) {
      throw new ClusterInfoException("The local node is not known");
    }
    return local;
  }

  private static ClusterwareState state() throws ClusterInfoException {
    ClusterwareState state = ClusterwareState.find(null);
    if (state == null || "none".equals(state.configured())) {
      throw new ClusterInfoException("Neither Oracle Clusterware nor Oracle Restart is configured on this node");
    }
    return state;
  }
}
