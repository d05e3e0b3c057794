/* Stand-in for Oracle Clusterware's oracle.ops.mgmt.nodeapps.NodeException: failure to read a cluster node. */
package oracle.ops.mgmt.nodeapps;

public class NodeException extends Exception {
}
