/* Stand-in for Oracle Clusterware's oracle.cluster.common.CommonFactory: hands out the local cluster, read from the
   clusterware state file of the Grid home (see ClusterwareState.find). */
package oracle.cluster.common;

public class CommonFactory {
  private static CommonFactory instance = null;

  private CommonFactory() {
  }

  public static synchronized CommonFactory getInstance() throws ClusterException {
    if (instance == null) {
      instance = new CommonFactory();
    }
    return instance;
  }

  public Cluster getCluster() throws ClusterException {
    ClusterwareState state = ClusterwareState.find(null);
    if (state == null || !"crs".equals(state.configured())) {
      throw new ClusterException("Oracle Clusterware is not configured on this node");
    }
    return new ClusterImpl(state);
  }
}
