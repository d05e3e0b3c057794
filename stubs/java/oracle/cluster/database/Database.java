/* Stand-in for Oracle Clusterware's oracle.cluster.database.Database: a database resource registered in CRS or
   Oracle Restart. */
package oracle.cluster.database;

import java.util.List;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.crs.CRSResource;
import oracle.cluster.crs.NoVersionAvailableException;
import oracle.cluster.server.Node;
import oracle.cluster.server.ServerGroup;
import oracle.cluster.server.ServerGroupException;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.cluster.Version;

public interface Database {
  String getName() throws SoftwareModuleException;

  String getUserAssignedName();

  String getDBName() throws DatabaseException;

  String getOracleHome() throws DatabaseException;

  String getOracleHome(Node node) throws DatabaseException;

  boolean isClusterDatabase() throws DatabaseException;

  DatabaseType databaseType() throws DatabaseException;

  Version version() throws NoVersionAvailableException, SoftwareModuleException;

  List<Node> nodes() throws NotExistsException, SoftwareModuleException;

  List<DatabaseInstance> instances() throws DatabaseException;

  List<DatabaseInstance> configuredInstances() throws DatabaseException;

  List<Service> services() throws DatabaseException;

  List<ServerGroup> serverGroups() throws ServerGroupException;

  CRSResource crsResource() throws DatabaseException, NotExistsException;
}
