/* Part of the Oracle Clusterware stand-in: the CRS resource ora.<db>.db of a database in the clusterware state file.
   Its state on each node of db.<name>.nodes is db.<name>.state.<node> (ONLINE, OFFLINE, INTERMEDIATE, UNKNOWN;
   absent = OFFLINE), and OFFLINE while the stack on that node is down. */
package oracle.cluster.crs;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.cluster.common.ClusterwareState;
import oracle.cluster.server.Node;
import oracle.cluster.server.NodeImpl;

public class CRSResourceImpl implements CRSResource {
  private final ClusterwareState state;
  private final String db;

  public CRSResourceImpl(ClusterwareState state, String db) {
    this.state = state;
    this.db = db;
  }

  public Map<Node, ResourceStatusOnNode> fetchStatusByNodes() throws CRSException {
    Map<Node, ResourceStatusOnNode> map = new LinkedHashMap<Node, ResourceStatusOnNode>();
    for (String n : state.list("db." + db + ".nodes")) {
      String s = "OFFLINE";
      if (state.isStackOnline(n)) {
        s = state.get("db." + db + ".state." + n, "OFFLINE").toUpperCase();
      }
      ResourceStatusOnNode status;
      try {
        status = ResourceStatusOnNode.valueOf(s);
      } catch (IllegalArgumentException e) {
        throw new CRSException("Unknown state " + s + " of resource ora." + db.toLowerCase() + ".db on node " + n);
      }
      map.put(new NodeImpl(n), status);
    }
    return map;
  }
}
