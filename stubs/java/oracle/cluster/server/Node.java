/* Stand-in for Oracle Clusterware's oracle.cluster.server.Node: a cluster node. Implementations compare by name. */
package oracle.cluster.server;

import oracle.ops.mgmt.nodeapps.NodeException;

public interface Node {
  String getName() throws NodeException;

  String getHostName() throws NodeException;
}
