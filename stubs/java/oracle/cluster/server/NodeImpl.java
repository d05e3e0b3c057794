/* Part of the Oracle Clusterware stand-in: a oracle.cluster.server.Node named in the clusterware state file (key
   nodes). All nodes are this machine; the host name is the node name. Equal when the names are equal (any case). */
package oracle.cluster.server;

public class NodeImpl implements Node {
  private final String name;

  public NodeImpl(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getHostName() {
    return name;
  }

  public boolean equals(Object o) {
    return o instanceof NodeImpl && ((NodeImpl) o).name.equalsIgnoreCase(name);
  }

  public int hashCode() {
    return name.toLowerCase().hashCode();
  }

  public String toString() {
    return name;
  }
}
