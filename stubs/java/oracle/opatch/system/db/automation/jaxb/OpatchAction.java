/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.OpatchAction: an action
   that runs OPatch, with name/value parameters (<opatch-action>). */
package oracle.opatch.system.db.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "opatch-action")
@XmlAccessorType(XmlAccessType.FIELD)
public class OpatchAction extends ActionType {

  /** <parameter name="..." value="..."/> */
  @XmlType(name = "opatch-parameter")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Parameter implements java.io.Serializable {

    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "value")
    protected String value;

    public void setName(String name) {
      this.name = name;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }

  @XmlElement(name = "parameter")
  protected List<Parameter> parameter;

  public List<Parameter> getParameter() {
    if (parameter == null) {
      parameter = new ArrayList<Parameter>();
    }
    return parameter;
  }
}
