/* Part of the Oracle Clusterware stand-in: the oracle.cluster.common.Cluster answered from the clusterware state file
   (keys cluster.name, databases). */
package oracle.cluster.common;

import java.util.ArrayList;
import java.util.List;

import oracle.cluster.database.Database;
import oracle.cluster.database.DatabaseException;
import oracle.cluster.database.DatabaseImpl;
import oracle.cluster.util.NotExistsException;

public class ClusterImpl implements Cluster {
  private final ClusterwareState state;

  public ClusterImpl(ClusterwareState state) {
    this.state = state;
  }

  public String getName() {
    return state.get("cluster.name", "");
  }

  public List<Database> fetchDatabases() throws NotExistsException, ClusterException {
    List<String> names = state.list("databases");
    if (names.isEmpty()) {
      throw new NotExistsException("No database is configured in cluster " + getName());
    }
    List<Database> dbs = new ArrayList<Database>();
    for (String name : names) {
      try {
        dbs.add(DatabaseImpl.load(state, name));
      } catch (DatabaseException e) {
        throw new ClusterException(e.getMessage());
      }
    }
    return dbs;
  }

  public String toString() {
    return getName();
  }
}
