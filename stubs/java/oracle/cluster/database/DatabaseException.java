/* Stand-in for Oracle Clusterware's oracle.cluster.database.DatabaseException: failure to read a database resource. */
package oracle.cluster.database;

import oracle.cluster.common.ManageableEntityException;

public class DatabaseException extends ManageableEntityException {
  public DatabaseException(String message) {
    super(message);
  }
}
