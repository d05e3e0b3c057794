/* Stand-in for Oracle Clusterware's oracle.cluster.database.DatabaseFactory: loads database resources of CRS or
   Oracle Restart from the clusterware state file of the Grid home (see ClusterwareState.find). */
package oracle.cluster.database;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import oracle.cluster.common.ClusterwareState;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

public class DatabaseFactory {
  private final ClusterwareState state;

  private DatabaseFactory(ClusterwareState state) {
    this.state = state;
  }

  public static DatabaseFactory getInstance() throws SoftwareModuleException {
    ClusterwareState state = ClusterwareState.find(null);
    if (state == null || "none".equals(state.configured())) {
      throw new SoftwareModuleException("Neither Oracle Clusterware nor Oracle Restart is configured on this node");
    }
    return new DatabaseFactory(state);
  }

  public Database getDatabase(String dbUniqueName) throws NotExistsException, DatabaseException {
    return DatabaseImpl.load(state, dbUniqueName);
  }

  /** Unique name of each configured database to a list whose first element is its Oracle home. */
  public Map<String, LinkedList> getDatabaseInfos() {
    Map<String, LinkedList> infos = new LinkedHashMap<String, LinkedList>();
    for (String db : state.list("databases")) {
      LinkedList<String> info = new LinkedList<String>();
      String home = state.get("db." + db + ".home");
      if (home != null) {
        info.add(home);
      }
      infos.put(db, info);
    }
    return infos;
  }
}
