/* Stand-in for the object store that Oracle CIE's ObjectStoreManager hands out: a named map of objects shared inside the JVM. */
package com.oracle.cie.common.util;

import java.util.HashMap;
import java.util.Map;

public class ObjectStore {

  private final Map<String, Object> objects = new HashMap<String, Object>();

  public synchronized void storeObject(String key, Object value) {
    objects.put(key, value);
  }

  public synchronized Object retrieveObject(String key) {
    return objects.get(key);
  }
}
