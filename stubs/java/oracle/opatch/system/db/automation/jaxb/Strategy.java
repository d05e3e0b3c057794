/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.Strategy: how a step is carried out (by the tool, or by hand from the generated readme). */
package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "strategy")
@XmlEnum
public enum Strategy {
  @XmlEnumValue("dcli") DCLI,
  @XmlEnumValue("manual") MANUAL;
}
