/* Stand-in for Oracle Clusterware's oracle.cluster.common.Cluster: the configured CRS cluster and its databases. */
package oracle.cluster.common;

import java.util.List;

import oracle.cluster.database.Database;
import oracle.cluster.util.NotExistsException;

public interface Cluster {
  String getName();

  List<Database> fetchDatabases() throws NotExistsException, ClusterException;
}
