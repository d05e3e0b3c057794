/* Stand-in for Oracle's dbmodel.util.BundleValidationException: a bundle.xml is not of the expected kind or misses
   required content. */
package dbmodel.util;

public class BundleValidationException extends Exception {

  public BundleValidationException(String message) {
    super(message);
  }

  public BundleValidationException(Throwable cause) {
    super(cause);
  }
}
