/* Stand-in for Oracle Clusterware's oracle.cluster.server.ServerGroupException: failure to read a server group (server pool). */
package oracle.cluster.server;

public class ServerGroupException extends Exception {
}
