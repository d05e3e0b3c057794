/* Stand-in for Oracle Clusterware's oracle.cluster.common.NodeRole: the configured role of a cluster node ("hub" or
   "leaf"), from node.<name>.role of the clusterware state file. */
package oracle.cluster.common;

public class NodeRole {
  private final String role;

  public NodeRole(String role) {
    this.role = role;
  }

  public String getRoleStr() {
    return role;
  }

  public String toString() {
    return role;
  }
}
