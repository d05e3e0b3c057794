/* Stand-in for Oracle Clusterware's oracle.cluster.crs.CRSResource: a CRS resource (here, of a database) and its
   state on each node where it is configured. */
package oracle.cluster.crs;

import java.util.Map;

import oracle.cluster.server.Node;

public interface CRSResource {
  enum ResourceStatusOnNode {
    ONLINE, OFFLINE, INTERMEDIATE, UNKNOWN
  }

  Map<Node, ResourceStatusOnNode> fetchStatusByNodes() throws CRSException;
}
