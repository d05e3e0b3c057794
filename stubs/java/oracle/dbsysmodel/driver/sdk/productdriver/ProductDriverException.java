/* Stand-in for Oracle's oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException: the unchecked error of a
   product driver that cannot build the system model; its Type tells the planner how to report it. */
package oracle.dbsysmodel.driver.sdk.productdriver;

public class ProductDriverException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public enum Type {
    IncompatibleProductVersion,
    ConfigurationNotSupported,
    InvalidConfiguration,
    ProductApiException,
    UnableToCollectKnownInformation,
    Unknown
  }

  private final Type type;

  public ProductDriverException(String message) {
    this(message, Type.Unknown);
  }

  public ProductDriverException(String message, Type type) {
    super(message);
    this.type = type;
  }

  public ProductDriverException(Throwable cause, Type type) {
    super(cause);
    this.type = type;
  }

  public ProductDriverException(String message, Throwable cause, Type type) {
    super(message, cause);
    this.type = type;
  }

  public Type getType() {
    return type;
  }
}
