/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.OpatchAction: an action
   that runs OPatch, with name/value parameters (<opatch-action>). */
package oracle.opatch.system.db.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

public class OpatchAction extends ActionType {

  /** <parameter name="..." value="..."/> */
  public static class Parameter implements java.io.Serializable {

    protected String name;

    protected String value;

    public void setName(String name) {
      this.name = name;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }

  protected List<Parameter> parameter;

  public List<Parameter> getParameter() {
    if (parameter == null) {
      parameter = new ArrayList<Parameter>();
    }
    return parameter;
  }
}
