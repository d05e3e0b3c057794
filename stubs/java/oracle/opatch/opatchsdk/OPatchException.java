/* Stand-in for Oracle OPatch's oracle.opatch.opatchsdk.OPatchException: the checked error of the OPatch SDK, with the
   exit code an OPatch run would end with (73 when a home's inventory cannot be loaded, 1 otherwise). */
package oracle.opatch.opatchsdk;

public class OPatchException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int errorCode;

  public OPatchException(String message) {
    this(message, 1);
  }

  public OPatchException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
