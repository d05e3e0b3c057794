/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.ManualAction: a step the
   user carries out by hand: a prompt and one command (<manual-action>). */
package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "manual-action")
@XmlAccessorType(XmlAccessType.FIELD)
public class ManualAction extends ActionType {

  @XmlAttribute(name = "message-prompt")
  protected String messagePrompt;

  @XmlElement(name = "command")
  protected Command command;

  public void setMessagePrompt(String messagePrompt) {
    this.messagePrompt = messagePrompt;
  }

  public Command getCommand() {
    return command;
  }
}
