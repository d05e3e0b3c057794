/* Stand-in for Oracle Clusterware's oracle.cluster.server.ServerGroup: the servers a database may run on; a server
   pool for a policy-managed database, a plain group for an administrator-managed one. */
package oracle.cluster.server;

import java.util.List;

public interface ServerGroup {
  boolean isServerPool() throws ServerGroupException;

  List<Server> configuredServers() throws ServerGroupException;

  List<Server> servers() throws ServerGroupException;
}
