/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.UserMessage: a message
   given by property-key (looked up in the message bundles) and/or inline text:
   <title property-key="KEY">inline text</title>. */
package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType(name = "user-message")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserMessage implements java.io.Serializable {

  @XmlAttribute(name = "property-key")
  protected String propertyKey;

  @XmlValue
  protected String value;

  public String getPropertyKey() {
    return propertyKey;
  }

  public void setPropertyKey(String propertyKey) {
    this.propertyKey = propertyKey;
  }

  public String getValue() {
    return value;
  }
}
