/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.ManualAction: a step the
   user carries out by hand: a prompt and one command (<manual-action>). */
package oracle.opatch.system.db.automation.jaxb;

public class ManualAction extends ActionType {

  protected String messagePrompt;

  protected Command command;

  public void setMessagePrompt(String messagePrompt) {
    this.messagePrompt = messagePrompt;
  }

  public Command getCommand() {
    return command;
  }
}
