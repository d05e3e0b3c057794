/* Stand-in for Oracle's oracle.dbsysmodel.patchsdk.PatchPackageException: the checked error of the patch SDK
   (a patch location or archive that cannot be read or turned into a patch model). */
package oracle.dbsysmodel.patchsdk;

public class PatchPackageException extends Exception {

  private static final long serialVersionUID = 1L;

  public PatchPackageException(String message) {
    super(message);
  }

  public PatchPackageException(String message, Throwable cause) {
    super(message, cause);
  }

  public PatchPackageException(Throwable cause) {
    super(cause);
  }
}
