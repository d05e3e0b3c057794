/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.UserMessage: a message
   given by property-key (looked up in the message bundles) and/or inline text:
   <title property-key="KEY">inline text</title>. */
package oracle.opatch.system.db.automation.jaxb;

public class UserMessage implements java.io.Serializable {

  protected String propertyKey;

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
