/* Stand-in for Oracle Clusterware's oracle.ops.mgmt.database.ConfigurationException: a bad configuration value, e.g. a version string. */
package oracle.ops.mgmt.database;

public class ConfigurationException extends Exception {
  public ConfigurationException(String message) {
    super(message);
  }
}
