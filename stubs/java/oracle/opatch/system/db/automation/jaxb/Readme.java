/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.Readme: the text of an
   action in the generated readme: <readme><title/><message/><troubleshoot/></readme>, each a UserMessage. */
package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "readme")
@XmlAccessorType(XmlAccessType.FIELD)
public class Readme implements java.io.Serializable {

  @XmlElement(name = "title")
  protected UserMessage title;

  @XmlElement(name = "message")
  protected UserMessage message;

  @XmlElement(name = "troubleshoot")
  protected UserMessage troubleshoot;

  public UserMessage getTitle() {
    return title;
  }

  public void setTitle(UserMessage title) {
    this.title = title;
  }

  public UserMessage getMessage() {
    return message;
  }

  public void setMessage(UserMessage message) {
    this.message = message;
  }

  public UserMessage getTroubleshoot() {
    return troubleshoot;
  }
}
