/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.Operation: the patching operation an automation is for. */
package oracle.opatch.system.db.automation.jaxb;

public enum Operation {
  APPLY("apply"),
  ROLLBACK("rollback");

  private final String value;

  Operation(String value) {
    this.value = value;
  }

  /** The constant of an XML value; IllegalArgumentException for any other. */
  public static Operation fromValue(String v) {
    for (Operation o : values()) {
      if (o.value.equals(v)) {
        return o;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
