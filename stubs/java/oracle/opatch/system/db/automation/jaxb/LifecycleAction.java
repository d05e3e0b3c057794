/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.LifecycleAction: an
   action that stops or starts a target, with the types it depends on (<lifecycle-action>). */
package oracle.opatch.system.db.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "lifecycle-action")
@XmlAccessorType(XmlAccessType.FIELD)
public class LifecycleAction extends ActionType {

  /** <dependency type="..."/> */
  @XmlType(name = "dependency")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Dependency implements java.io.Serializable {

    @XmlAttribute(name = "type")
    protected String type;

    public void setType(String type) {
      this.type = type;
    }
  }

  @XmlElement(name = "dependency")
  protected List<Dependency> dependency;

  public List<Dependency> getDependency() {
    if (dependency == null) {
      dependency = new ArrayList<Dependency>();
    }
    return dependency;
  }
}
