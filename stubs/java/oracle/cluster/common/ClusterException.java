/* Stand-in for Oracle Clusterware's oracle.cluster.common.ClusterException: failure to reach or read the cluster configuration. */
package oracle.cluster.common;

public class ClusterException extends ManageableEntityException {
  public ClusterException(String message) {
    super(message);
  }
}
