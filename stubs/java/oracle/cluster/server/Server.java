/* Stand-in for Oracle Clusterware's oracle.cluster.server.Server: a server of a server group, on one node. */
package oracle.cluster.server;

public interface Server {
  Node node() throws ServerException;
}
