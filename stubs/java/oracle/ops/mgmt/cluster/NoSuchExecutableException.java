/* Stand-in for Oracle Clusterware's oracle.ops.mgmt.cluster.NoSuchExecutableException: a clusterware tool is missing from the home. */
package oracle.ops.mgmt.cluster;

public class NoSuchExecutableException extends ClusterInfoException {
  public NoSuchExecutableException(String message) {
    super(message);
  }
}
