/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.ActionType: one action
   (step) of a patching phase; its type names the plug-in command (CommandActionType / DBCommandActionType), acts-on
   the target class it runs for, stripe the home type it is limited to. Plain <action> elements are of this class;
   the subclasses add what their kinds need. */
package oracle.opatch.system.db.automation.jaxb;

public class ActionType implements java.io.Serializable {

  protected String type;

  protected String actsOn;

  protected Boolean actsOnClone;

  protected String whilePatching;

  protected String runAs;

  protected String tag;

  protected Boolean cmdRequiresPassword;

  protected ServiceStatus serviceStatus;

  protected Stripe stripe;

  protected Readme readme;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /** "OracleHome" when not set (the attribute's default). */
  public String getActsOn() {
    return actsOn == null ? "OracleHome" : actsOn;
  }

  public void setActsOn(String actsOn) {
    this.actsOn = actsOn;
  }

  /** False when not set. */
  public boolean isActsOnClone() {
    return actsOnClone != null && actsOnClone.booleanValue();
  }

  public void setActsOnClone(Boolean actsOnClone) {
    this.actsOnClone = actsOnClone;
  }

  public String getWhilePatching() {
    return whilePatching;
  }

  /** "%OracleHome.owner%" (the owner of the home the action acts on) when not set (the attribute's default). */
  public String getRunAs() {
    return runAs == null ? "%OracleHome.owner%" : runAs;
  }

  public void setRunAs(String runAs) {
    this.runAs = runAs;
  }

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  /** False when not set. */
  public boolean isCmdRequiresPassword() {
    return cmdRequiresPassword != null && cmdRequiresPassword.booleanValue();
  }

  public void setServiceStatus(ServiceStatus serviceStatus) {
    this.serviceStatus = serviceStatus;
  }

  public Stripe getStripe() {
    return stripe;
  }

  public void setStripe(Stripe stripe) {
    this.stripe = stripe;
  }

  public Readme getReadme() {
    return readme;
  }

  public void setReadme(Readme readme) {
    this.readme = readme;
  }
}
