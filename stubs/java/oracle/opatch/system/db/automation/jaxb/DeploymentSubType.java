/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.DeploymentSubType: rolling or non-rolling patching. */
package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "deployment-sub-type")
@XmlEnum
public enum DeploymentSubType {
  @XmlEnumValue("rolling-upgrade") ROLLING_UPGRADE,
  @XmlEnumValue("non-rolling-upgrade") NON_ROLLING_UPGRADE;
}
