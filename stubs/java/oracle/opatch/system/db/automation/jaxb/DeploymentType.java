/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.DeploymentType: patching in the home itself or in a clone of it. */
package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "deployment-type")
@XmlEnum
public enum DeploymentType {
  @XmlEnumValue("in-place") IN_PLACE,
  @XmlEnumValue("out-of-place") OUT_OF_PLACE;
}
