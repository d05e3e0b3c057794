/* Stand-in for Oracle Clusterware's oracle.cluster.util.AlreadyStoppedException: the resource asked for is stopped. */
package oracle.cluster.util;

public class AlreadyStoppedException extends Exception {
  public AlreadyStoppedException(String message) {
    super(message);
  }
}
