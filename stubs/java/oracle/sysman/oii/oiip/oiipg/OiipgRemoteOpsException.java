/* Stand-in for Oracle Universal Installer's oracle.sysman.oii.oiip.oiipg.OiipgRemoteOpsException: a remote operation on
   a cluster node could not be carried out. */
package oracle.sysman.oii.oiip.oiipg;

public class OiipgRemoteOpsException extends Exception {

  private static final long serialVersionUID = 1L;

  public OiipgRemoteOpsException(String message) {
    super(message);
  }
}
