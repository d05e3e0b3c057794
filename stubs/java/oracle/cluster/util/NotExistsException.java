/* Stand-in for Oracle Clusterware's oracle.cluster.util.NotExistsException: the resource asked for is not configured. */
package oracle.cluster.util;

public class NotExistsException extends Exception {
  public NotExistsException(String message) {
    super(message);
  }
}
