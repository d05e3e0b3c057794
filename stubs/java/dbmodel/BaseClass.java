/* Stand-in for Oracle's system model root class dbmodel.BaseClass. Every model object keeps its properties in one
   map keyed by bean property name (getPath() reads "path", getRuns_from() reads "runs_from"). That map is what
   getAttributes() shows (the %Type.prop% variables of command templates), its target-valued entries are the
   outbound associations (the edges of the ConfigGraph), and SystemInstance saves and loads it generically. */
package dbmodel;

import dbmodel.common.AbstractBaseTarget;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class BaseClass implements java.io.Serializable {

  private String id = UUID.randomUUID().toString();

  private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

  /** Every list-valued property starts as an empty list, so builders can add to it. */
  protected BaseClass() {
    for (Method m : getClass().getMethods()) {
      if (isPropertyGetter(m) && List.class.equals(m.getReturnType())) {
        properties.put(propertyName(m), new ArrayList<Object>());
      }
    }
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /** Simple class name, e.g. "OracleHome". */
  public String getLeafClassName() {
    return getClass().getSimpleName();
  }

  /** Current property values by bean property name. */
  public Map<String, Object> getAttributes() {
    return Collections.unmodifiableMap(properties);
  }

  /** Target-valued properties (single or list) by property name. */
  public Map<String, List<BaseClass>> getOutboundAssociations() {
    Map<String, List<BaseClass>> result = new LinkedHashMap<String, List<BaseClass>>();
    for (Map.Entry<String, Object> e : properties.entrySet()) {
      List<BaseClass> targets = new ArrayList<BaseClass>();
      if (e.getValue() instanceof AbstractBaseTarget) {
        targets.add((BaseClass) e.getValue());
      } else if (e.getValue() instanceof List) {
        for (Object o : (List<?>) e.getValue()) {
          if (o instanceof AbstractBaseTarget) {
            targets.add((BaseClass) o);
          }
        }
      }
      if (!targets.isEmpty()) {
        result.put(e.getKey(), targets);
      }
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  protected <T> T get(String name) {
    return (T) properties.get(name);
  }

  protected void set(String name, Object value) {
    properties.put(name, value);
  }

  protected boolean getFlag(String name) {
    Boolean b = get(name);
    return b != null && b.booleanValue();
  }

  /** Live property map, for SystemInstance's reader and writer and for removeDefaultValues. */
  Map<String, Object> properties() {
    return properties;
  }

  protected void clearProperties() {
    properties.clear();
  }

  /** A public no-argument getX()/isX() of a model class (not of this base class or Object). */
  private static final List<String> NOT_PROPERTIES = Arrays.asList("getClass", "getId", "getLeafClassName",
      "getAttributes", "getOutboundAssociations", "getUniqueId", "getRequestedGetters");

  protected static boolean isPropertyGetter(Method m) {
    String n = m.getName();
    return m.getParameterTypes().length == 0 && !NOT_PROPERTIES.contains(n)
        && (n.startsWith("get") && n.length() > 3 || n.startsWith("is") && n.length() > 2)
        && !m.getReturnType().equals(Void.TYPE);
  }

  protected static String propertyName(Method m) {
    String n = m.getName();
    String p = n.startsWith("get") ? n.substring(3) : n.substring(2);
    if (p.length() > 1 && Character.isUpperCase(p.charAt(0)) && Character.isUpperCase(p.charAt(1))) {
      return p; // bean rule: "HAS", "ARUId", "GIHome" keep their case
    }
    return Character.toLowerCase(p.charAt(0)) + p.substring(1);
  }

  @Override
  public String toString() {
    Object name = properties.get("name");
    return getLeafClassName() + (name != null ? "(" + name + ")" : "") + "@" + id;
  }
}
