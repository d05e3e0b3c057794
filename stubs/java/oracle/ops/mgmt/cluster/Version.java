/* Stand-in for Oracle Clusterware's oracle.ops.mgmt.cluster.Version: a version such as 19.0.0.0.0. The no-argument
   form is the current clusterware version (version.release of the clusterware state file, empty if none). */
package oracle.ops.mgmt.cluster;

import oracle.cluster.common.ClusterwareState;
import oracle.ops.mgmt.database.ConfigurationException;

public class Version {
  private final String version;

  public Version() {
    ClusterwareState state = ClusterwareState.find(null);
    this.version = state == null ? "" : state.get("version.release", "");
  }

  private Version(String version) {
    this.version = version;
  }

  public static Version getVersion(String version) throws ConfigurationException {
    if (version == null || !version.trim().matches("\\d+(\\.\\d+)*")) {
      throw new ConfigurationException("Invalid version " + version);
    }
    return new Version(version.trim());
  }

  public String toString() {
    return version;
  }
}
