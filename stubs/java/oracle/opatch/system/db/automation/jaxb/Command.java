/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.Command: a shell command
   of an action: <source> (the program), <parameter>s, <env-var name value>s and an optional
   <current-working-dir>. */
package oracle.opatch.system.db.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a command's program, arguments, environment pairs and working directory; list getters
 * create an empty list on first use, which callers fill in place.
 */
public class Command implements java.io.Serializable {

  /** <source>program</source> */
  public static class Source implements java.io.Serializable {

    protected String value;

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }

  /** <env-var name="..." value="..."/> */
  public static class EnvVar implements java.io.Serializable {

    protected String name;

    protected String value;

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }
  }

  protected Source source;

  protected List<String> parameter;

  protected List<EnvVar> envVar;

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
