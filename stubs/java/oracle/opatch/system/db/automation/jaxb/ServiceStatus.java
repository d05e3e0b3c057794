/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.ServiceStatus: state of the services during a phase or action. */
package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "service-status")
@XmlEnum
public enum ServiceStatus {
  @XmlEnumValue("up") UP,
  @XmlEnumValue("down") DOWN,
  @XmlEnumValue("limited") LIMITED;
}
