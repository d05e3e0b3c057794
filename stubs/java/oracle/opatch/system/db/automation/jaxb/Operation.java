/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.Operation: the patching operation an automation is for. */
package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "operation")
@XmlEnum
public enum Operation {
  @XmlEnumValue("apply") APPLY("apply"),
  @XmlEnumValue("rollback") ROLLBACK("rollback");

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
