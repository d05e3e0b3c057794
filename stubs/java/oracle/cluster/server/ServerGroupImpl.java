/* Part of the Oracle Clusterware stand-in: the oracle.cluster.server.ServerGroup of a database in the clusterware state
   file. A server pool when db.<name>.management=policy. Configured servers are the nodes of db.<name>.nodes; current
   servers are those of them whose stack is ONLINE. */
package oracle.cluster.server;

import java.util.ArrayList;
import java.util.List;

import oracle.cluster.common.ClusterwareState;

public class ServerGroupImpl implements ServerGroup {
  private final ClusterwareState state;
  private final String db;

  public ServerGroupImpl(ClusterwareState state, String db) {
    this.state = state;
    this.db = db;
  }

  public boolean isServerPool() {
    return "policy".equalsIgnoreCase(state.get("db." + db + ".management"));
  }

  public List<Server> configuredServers() {
    List<Server> servers = new ArrayList<Server>();
    for (String n : state.list("db." + db + ".nodes")) {
      servers.add(new ServerImpl(new NodeImpl(n)));
    }
    return servers;
  }

  public List<Server> servers() {
    List<Server> servers = new ArrayList<Server>();
    for (String n : state.list("db." + db + ".nodes")) {
      if (state.isStackOnline(n)) {
        servers.add(new ServerImpl(new NodeImpl(n)));
      }
    }
    return servers;
  }
}
