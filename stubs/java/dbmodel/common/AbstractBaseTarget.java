/* Stand-in for Oracle's system model class dbmodel.common.AbstractBaseTarget: the base of every target (a vertex
   of the configuration graph). Adds the common properties, the reflective "filter" support used by
   CheckForNullValuesValidator (removeDefaultValues / getRequestedGetters) and cookies: run-time marks kept by
   class (SkipTargetCookie, CloneCookie), set with setProperty(cookie) and read with getProperty(cookieClass). */
package dbmodel.common;

import dbmodel.BaseClass;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractBaseTarget extends BaseClass {

  private final Map<Class<?>, Object> cookies = new LinkedHashMap<Class<?>, Object>();

  public String getName() {
    return get("name");
  }

  public void setName(String name) {
    set("name", name);
  }

  public String getDisplayName() {
    return get("displayName");
  }

  public void setDisplayName(String displayName) {
    set("displayName", displayName);
  }

  public String getHostName() {
    return get("hostName");
  }

  public void setHostName(String hostName) {
    set("hostName", hostName);
  }

  public String getVersion() {
    return get("version");
  }

  public void setVersion(String version) {
    set("version", version);
  }

  public String getType() {
    return get("type");
  }

  public void setType(String type) {
    set("type", type);
  }

  /** Path of the Oracle home the target runs from (a string, not the OracleHome target). */
  public String getOracleHome() {
    return get("oracleHome");
  }

  public void setOracleHome(String oracleHome) {
    set("oracleHome", oracleHome);
  }

  /** Unique over all targets: leaf class name and id. */
  public String getUniqueId() {
    return getLeafClassName() + ":" + getId();
  }

  /** The cookie of that class set on this target, or null. */
  public Object getProperty(Class<?> cookieClass) {
    return cookies.get(cookieClass);
  }

  /** Sets a cookie; it replaces the one of the same class. */
  public void setProperty(Object cookie) {
    cookies.put(cookie.getClass(), cookie);
  }

  /** Nulls every property, so that setters can then mark the requested ones (see getRequestedGetters). */
  public void removeDefaultValues() {
    clearProperties();
  }

  /** The property getters whose current value is not null. */
  public List<Method> getRequestedGetters() {
    List<Method> getters = new ArrayList<Method>();
    for (Method m : getClass().getMethods()) {
      if (isPropertyGetter(m) && !m.getReturnType().isPrimitive()) {
        try {
          if (m.invoke(this) != null) {
            getters.add(m);
          }
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
          throw new IllegalStateException(e.getCause());
        }
      }
    }
    return getters;
  }
}
