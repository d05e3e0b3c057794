/* Stand-in for Oracle's dbmodel.util.BundleXmlException: a bundle.xml could not be parsed at all. */
package dbmodel.util;

public class BundleXmlException extends Exception {

  public BundleXmlException(Throwable cause) {
    super(cause);
  }
}
