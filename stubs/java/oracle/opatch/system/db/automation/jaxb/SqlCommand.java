/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.SqlCommand: one SQL step
   of an apply-sql-action: <sql-command type="inline-source|script-in-oracle-home|script-in-cloned-oracle-home">
   with <command> (the SQL text or the script path) and <error-handling><fatal-error type><message/></fatal-error>. */
package oracle.opatch.system.db.automation.jaxb;

public class SqlCommand implements java.io.Serializable {

  /** <error-handling> */
  public static class ErrorHandling implements java.io.Serializable {

    /** <fatal-error type="..."><message .../></fatal-error> */
    public static class FatalError implements java.io.Serializable {

      protected String type;

      protected UserMessage message;

      public void setType(String type) {
        this.type = type;
      }

      public UserMessage getMessage() {
        return message;
      }

      public void setMessage(UserMessage message) {
        this.message = message;
      }
    }

    protected FatalError fatalError;

    public FatalError getFatalError() {
      return fatalError;
    }

    public void setFatalError(FatalError fatalError) {
      this.fatalError = fatalError;
    }
  }

  protected SqlCommandType type;

  protected String command;

  protected ErrorHandling errorHandling;

  /** INLINE_SOURCE when not set (the attribute's default). */
  public SqlCommandType getType() {
    return type == null ? SqlCommandType.INLINE_SOURCE : type;
  }

  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  public ErrorHandling getErrorHandling() {
    return errorHandling;
  }

  public void setErrorHandling(ErrorHandling errorHandling) {
    this.errorHandling = errorHandling;
  }
}
