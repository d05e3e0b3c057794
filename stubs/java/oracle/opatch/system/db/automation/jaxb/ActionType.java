/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.ActionType: one action
   (step) of a patching phase; its type names the plug-in command (CommandActionType / DBCommandActionType), acts-on
   the target class it runs for, stripe the home type it is limited to. Plain <action> elements are of this class;
   the subclasses add what their kinds need. */
package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "action")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({CommandAction.class, LifecycleAction.class, OpatchAction.class, ApplySqlAction.class, ManualAction.class})
public class ActionType implements java.io.Serializable {

  @XmlAttribute(name = "type")
  protected String type;

  @XmlAttribute(name = "acts-on")
  protected String actsOn;

  @XmlAttribute(name = "acts-on-clone")
  protected Boolean actsOnClone;

  @XmlAttribute(name = "while-patching")
  protected String whilePatching;

  @XmlAttribute(name = "run-as")
  protected String runAs;

  @XmlAttribute(name = "tag")
  protected String tag;

  @XmlAttribute(name = "cmd-requires-password")
  protected Boolean cmdRequiresPassword;

  @XmlAttribute(name = "service-status")
  protected ServiceStatus serviceStatus;

  @XmlElement(name = "stripe")
  protected Stripe stripe;

  @XmlElement(name = "readme")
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
