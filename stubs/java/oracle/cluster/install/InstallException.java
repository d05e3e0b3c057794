/* Stand-in for Oracle Clusterware's oracle.cluster.install.InstallException: failure to read the clusterware configuration of a home. */
package oracle.cluster.install;

public class InstallException extends Exception {
  public InstallException(String message) {
    super(message);
  }
}
