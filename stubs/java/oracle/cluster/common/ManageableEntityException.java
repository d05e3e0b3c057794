/* Stand-in for Oracle Clusterware's oracle.cluster.common.ManageableEntityException: base of the failures to read a
   cluster entity (cluster, database, software module). */
package oracle.cluster.common;

public class ManageableEntityException extends Exception {
  public ManageableEntityException(String message) {
    super(message);
  }
}
