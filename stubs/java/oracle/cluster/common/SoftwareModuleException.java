/* Stand-in for Oracle Clusterware's oracle.cluster.common.SoftwareModuleException: failure to read a software module (ASM, database) of the cluster. */
package oracle.cluster.common;

public class SoftwareModuleException extends ManageableEntityException {
  public SoftwareModuleException(String message) {
    super(message);
  }
}
