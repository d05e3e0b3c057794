/* Stand-in for Oracle Clusterware's oracle.cluster.crs.NoVersionAvailableException: no version is known for a resource. */
package oracle.cluster.crs;

public class NoVersionAvailableException extends Exception {
  public NoVersionAvailableException(String message) {
    super(message);
  }
}
