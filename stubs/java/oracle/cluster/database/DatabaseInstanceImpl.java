/* Part of the Oracle Clusterware stand-in: the instance db.<name>.instance.<node> of a database in the clusterware
   state file; running when db.<name>.state.<node>=ONLINE and the stack runs on that node. Public, as callers call isPQInstance() by reflection. */
package oracle.cluster.database;

import oracle.cluster.common.ClusterwareState;
import oracle.cluster.server.Node;
import oracle.cluster.server.NodeImpl;

public class DatabaseInstanceImpl implements DatabaseInstance {
  private final ClusterwareState state;
  private final String db;
  private final String node;
  private final String name;

  public DatabaseInstanceImpl(ClusterwareState state, String db, String node, String name) {
    this.state = state;
    this.db = db;
    this.node = node;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getUserAssignedName() {
    return name;
  }

  public Node node() {
    return new NodeImpl(node);
  }

  public boolean isRunning() {
    return state.isOnline("db." + db + ".state." + node) && state.isStackOnline(node);
  }

  /** True when the instance runs on a leaf node (node.<node>.role=leaf). */
  public boolean isPQInstance() {
    return "leaf".equalsIgnoreCase(state.get("node." + node + ".role"));
  }

  public String toString() {
    return name;
  }
}
