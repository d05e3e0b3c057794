/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.Stripe: limits an action
   to Oracle homes of one home type: <stripe name="..." home-type="..." target-home="crs|rac|siha|sidb"/>. */
package oracle.opatch.system.db.automation.jaxb;

public class Stripe implements java.io.Serializable {

  protected String name;

  protected String homeType;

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
