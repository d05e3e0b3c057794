/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.Readme: the text of an
   action in the generated readme: <readme><title/><message/><troubleshoot/></readme>, each a UserMessage. */
package oracle.opatch.system.db.automation.jaxb;

public class Readme implements java.io.Serializable {

  protected UserMessage title;

  protected UserMessage message;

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
