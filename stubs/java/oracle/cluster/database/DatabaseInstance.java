/* Stand-in for Oracle Clusterware's oracle.cluster.database.DatabaseInstance: an instance of a database on one node. */
package oracle.cluster.database;

import oracle.cluster.server.Node;

public interface DatabaseInstance {
  String getName();

  String getUserAssignedName();

  Node node() throws InstanceException;

  boolean isRunning() throws InstanceException;
}
