/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.Command: a shell command
   of an action: <source> (the program), <parameter>s, <env-var name value>s and an optional
   <current-working-dir>. */
package oracle.opatch.system.db.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType(name = "command")
@XmlAccessorType(XmlAccessType.FIELD)
public class Command implements java.io.Serializable {

  /** <source>program</source> */
  @XmlType(name = "source")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Source implements java.io.Serializable {

    @XmlValue
    protected String value;

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }

  /** <env-var name="..." value="..."/> */
  @XmlType(name = "env-var")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class EnvVar implements java.io.Serializable {

    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "value")
    protected String value;

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }
  }

  @XmlElement(name = "source")
  protected Source source;

  @XmlElement(name = "parameter")
  protected List<String> parameter;

  @XmlElement(name = "env-var")
  protected List<EnvVar> envVar;

  @XmlElement(name = "current-working-dir")
  protected String currentWorkingDir;

  public Source getSource() {
    return source;
  }

  public void setSource(Source source) {
    this.source = source;
  }

  public List<String> getParameter() {
    if (parameter == null) {
      parameter = new ArrayList<String>();
    }
    return parameter;
  }

  public List<EnvVar> getEnvVar() {
    if (envVar == null) {
      envVar = new ArrayList<EnvVar>();
    }
    return envVar;
  }

  public String getCurrentWorkingDir() {
    return currentWorkingDir;
  }
}
