/* Stand-in for Oracle Clusterware's oracle.ops.mgmt.cluster.ClusterInfoException: failure to read cluster information. */
package oracle.ops.mgmt.cluster;

public class ClusterInfoException extends Exception {
  public ClusterInfoException(String message) {
    super(message);
  }
}
