/* Stand-in for Oracle Clusterware's oracle.cluster.database.DatabaseType: the kind of a database resource
   (db.<name>.type in the clusterware state file: RAC, RACOneNode, SINGLE). */
package oracle.cluster.database;

public enum DatabaseType {
  RAC, RACOneNode, SingleInstance
}
