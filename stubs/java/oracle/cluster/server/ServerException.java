/* Stand-in for Oracle Clusterware's oracle.cluster.server.ServerException: failure to read a server. */
package oracle.cluster.server;

public class ServerException extends Exception {
}
