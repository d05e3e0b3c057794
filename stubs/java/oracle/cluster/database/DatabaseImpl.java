/* Part of the Oracle Clusterware stand-in: a oracle.cluster.database.Database answered from the keys db.<name>.* of the
   clusterware state file (home, type, management, version, nodes, instance.<node>, state.<node>, services, ...). */
package oracle.cluster.database;

import java.util.ArrayList;
import java.util.List;

import oracle.cluster.common.ClusterwareState;
import oracle.cluster.crs.CRSResource;
import oracle.cluster.crs.CRSResourceImpl;
import oracle.cluster.crs.NoVersionAvailableException;
import oracle.cluster.server.Node;
import oracle.cluster.server.NodeImpl;
import oracle.cluster.server.ServerGroup;
import oracle.cluster.server.ServerGroupImpl;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.database.ConfigurationException;

public class DatabaseImpl implements Database {
  private final ClusterwareState state;
  private final String db;

  private DatabaseImpl(ClusterwareState state, String db) {
    this.state = state;
    this.db = db;
  }

  /**
   * Loads a database resource as CRS would: it must be listed in "databases", the stack must run on the local node
   * (else PRCD-1027), and its version must match the Grid home's release version in the first two fields (else
   * PRCD-1229, as the Grid home's tools do not manage databases of another release).
   */
  public static DatabaseImpl load(ClusterwareState state, String name) throws NotExistsException, DatabaseException {
    String db = state.databaseName(name);
    if (db == null) {
      throw new NotExistsException("PRCD-1120 : The resource for database " + name + " could not be found.");
    }
    if (!state.isStackOnline(state.localNode())) {
      throw new DatabaseException("PRCD-1027 : Failed to retrieve database " + db + "\n"
          + "CRS-4535 : Cannot communicate with Cluster Ready Services");
    }
    String dbVersion = state.get("db." + db + ".version");
    String giVersion = state.get("version.release");
    if (dbVersion != null && giVersion != null && !release(dbVersion).equals(release(giVersion))) {
      throw new DatabaseException("PRCD-1229 : An attempt to access configuration of database " + db
          + " was rejected because its version " + dbVersion + " differs from the program version " + giVersion
          + ". Instead run the program from " + state.get("db." + db + ".home") + ".");
    }
    return new DatabaseImpl(state, db);
  }

  private static String release(String version) {
    String[] f = version.split("\\.");
    return f.length > 1 ? f[0] + "." + f[1] : f[0];
  }

  private String key(String suffix) {
    return "db." + db + "." + suffix;
  }

  public String getName() {
    return "ora." + db.toLowerCase() + ".db";
  }

  public String getUserAssignedName() {
    return db;
  }

  public String getDBName() {
    return state.get(key("dbname"), db);
  }

  public String getOracleHome() throws DatabaseException {
    String home = state.get(key("home"));
    if (home == null) {
      throw new DatabaseException("No Oracle home is configured for database " + db);
    }
    return home;
  }

  public String getOracleHome(Node node) throws DatabaseException {
    return getOracleHome();
  }

  public boolean isClusterDatabase() throws DatabaseException {
    return databaseType() != DatabaseType.SingleInstance;
  }

  public DatabaseType databaseType() throws DatabaseException {
    String type = state.get(key("type"), "");
    if (type.equalsIgnoreCase("RAC")) {
      return DatabaseType.RAC;
    } else if (type.equalsIgnoreCase("RACOneNode")) {
      return DatabaseType.RACOneNode;
    } else if (type.equalsIgnoreCase("SINGLE")) {
      return DatabaseType.SingleInstance;
    }
    throw new DatabaseException("Unknown type \"" + type + "\" of database " + db);
  }

  public Version version() throws NoVersionAvailableException {
    String v = state.get(key("version"));
    if (v == null) {
      throw new NoVersionAvailableException("No version is known for database " + db);
    }
    try {
      return Version.getVersion(v);
    } catch (ConfigurationException e) {
      throw new NoVersionAvailableException(e.getMessage());
    }
  }

  public List<Node> nodes() throws NotExistsException {
    List<Node> nodes = new ArrayList<Node>();
    for (String n : state.list(key("nodes"))) {
      nodes.add(new NodeImpl(n));
    }
    if (nodes.isEmpty()) {
      throw new NotExistsException("No node is configured for database " + db);
    }
    return nodes;
  }

  /** The running instances. */
  public List<DatabaseInstance> instances() {
    List<DatabaseInstance> running = new ArrayList<DatabaseInstance>();
    for (DatabaseInstance inst : configuredInstances()) {
      if (((DatabaseInstanceImpl) inst).isRunning()) {
        running.add(inst);
      }
    }
    return running;
  }

  public List<DatabaseInstance> configuredInstances() {
    List<DatabaseInstance> insts = new ArrayList<DatabaseInstance>();
    for (String n : state.list(key("nodes"))) {
      String inst = state.get(key("instance." + n));
      if (inst != null) {
        insts.add(new DatabaseInstanceImpl(state, db, n, inst));
      }
    }
    return insts;
  }

  public List<Service> services() {
    List<Service> services = new ArrayList<Service>();
    for (String s : state.list(key("services"))) {
      services.add(new ServiceImpl(s, state.get(key("service." + s + ".pdb"))));
    }
    return services;
  }

  public List<ServerGroup> serverGroups() {
    List<ServerGroup> groups = new ArrayList<ServerGroup>();
    groups.add(new ServerGroupImpl(state, db));
    return groups;
  }

  public CRSResource crsResource() {
    return new CRSResourceImpl(state, db);
  }

  public String toString() {
    return db;
  }
}
