/* Stand-in for Oracle CIE's com.oracle.cie.common.util.ObjectStoreManager: hands out one ObjectStore per name. */
package com.oracle.cie.common.util;

import java.util.HashMap;
import java.util.Map;

public class ObjectStoreManager {

  private static final Map<String, ObjectStore> stores = new HashMap<String, ObjectStore>();

  public static synchronized ObjectStore getObjectStore(String name) {
    ObjectStore store = stores.get(name);
    if (store == null) {
      store = new ObjectStore();
      stores.put(name, store);
    }
    return store;
  }
}
