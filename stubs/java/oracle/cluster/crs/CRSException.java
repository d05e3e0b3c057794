/* Stand-in for Oracle Clusterware's oracle.cluster.crs.CRSException: failure to read a CRS resource. */
package oracle.cluster.crs;

public class CRSException extends Exception {
  public CRSException(String message) {
    super(message);
  }
}
