/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.Stripe: limits an action
   to Oracle homes of one home type: <stripe name="..." home-type="..." target-home="crs|rac|siha|sidb"/>. */
package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "stripe")
@XmlAccessorType(XmlAccessType.FIELD)
public class Stripe implements java.io.Serializable {

  @XmlAttribute(name = "name")
  protected String name;

  @XmlAttribute(name = "home-type")
  protected String homeType;

  @XmlAttribute(name = "target-home")
  protected String targetHome;

  public void setName(String name) {
    this.name = name;
  }

  public void setHomeType(String homeType) {
    this.homeType = homeType;
  }

  public String getTargetHome() {
    return targetHome;
  }

  public void setTargetHome(String targetHome) {
    this.targetHome = targetHome;
  }
}
