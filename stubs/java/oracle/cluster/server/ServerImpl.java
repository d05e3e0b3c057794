/* Part of the Oracle Clusterware stand-in: a oracle.cluster.server.Server, one per node of a database's server group. */
package oracle.cluster.server;

public class ServerImpl implements Server {
  private final Node node;

  public ServerImpl(Node node) {
    this.node = node;
  }

  public Node node() {
    return node;
  }

  public String toString() {
    return node.toString();
  }
}
