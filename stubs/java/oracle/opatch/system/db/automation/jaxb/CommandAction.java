/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.CommandAction: an
   action that runs one or more shell commands (<command-action>). */
package oracle.opatch.system.db.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

public class CommandAction extends ActionType {

  protected List<Command> command;

  public List<Command> getCommand() {
    if (command == null) {
      command = new ArrayList<Command>();
    }
    return command;
  }
}
