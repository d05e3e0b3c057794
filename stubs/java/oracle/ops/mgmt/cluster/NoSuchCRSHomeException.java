/* Stand-in for Oracle Clusterware's oracle.ops.mgmt.cluster.NoSuchCRSHomeException: the CRS home path given does not exist. */
package oracle.ops.mgmt.cluster;

public class NoSuchCRSHomeException extends ClusterInfoException {
  public NoSuchCRSHomeException(String message) {
    super(message);
  }
}
