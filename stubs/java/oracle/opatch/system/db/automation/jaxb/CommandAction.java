/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.CommandAction: an
   action that runs one or more shell commands (<command-action>). */
package oracle.opatch.system.db.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "command-action")
@XmlAccessorType(XmlAccessType.FIELD)
public class CommandAction extends ActionType {

  @XmlElement(name = "command")
  protected List<Command> command;

  public List<Command> getCommand() {
    if (command == null) {
      command = new ArrayList<Command>();
    }
    return command;
  }
}
