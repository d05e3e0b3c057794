/* Stand-in for Oracle Clusterware's oracle.cluster.database.InstanceException: failure to read a database instance. */
package oracle.cluster.database;

public class InstanceException extends Exception {
}
