/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.LifecycleAction: an
   action that stops or starts a target, with the types it depends on (<lifecycle-action>). */
package oracle.opatch.system.db.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

public class LifecycleAction extends ActionType {

  /** <dependency type="..."/> */
  public static class Dependency implements java.io.Serializable {

    protected String type;

    public void setType(String type) {
      this.type = type;
    }
  }

  protected List<Dependency> dependency;

  public List<Dependency> getDependency() {
    if (dependency == null) {
      dependency = new ArrayList<Dependency>();
    }
    return dependency;
  }
}
