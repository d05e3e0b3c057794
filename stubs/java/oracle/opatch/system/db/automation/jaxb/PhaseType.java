/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.PhaseType: the phase of an automation a step belongs to. */
package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "phase-type")
@XmlEnum
public enum PhaseType {
  @XmlEnumValue("pre-req") PRE_REQ,
  @XmlEnumValue("apply") APPLY,
  @XmlEnumValue("post-apply") POST_APPLY,
  @XmlEnumValue("rollback") ROLLBACK,
  @XmlEnumValue("post-rollback") POST_ROLLBACK,
  @XmlEnumValue("migrate") MIGRATE,
  @XmlEnumValue("post-migrate") POST_MIGRATE,
  @XmlEnumValue("switchback") SWITCHBACK,
  @XmlEnumValue("post-switchback") POST_SWITCHBACK;
}
