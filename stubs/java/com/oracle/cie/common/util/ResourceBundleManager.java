/*
 * Stand-in for Oracle CIE's com.oracle.cie.common.util.ResourceBundleManager: keeps, per namespace, the resource bundles
 * named by manageBundle (in the order they were added), answers a key from the first bundle that holds it, formats
 * arguments with MessageFormat, and builds published messages as "<prefix>-<id>: <text>" with the prefix set by setPrefix.
 */
package com.oracle.cie.common.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class ResourceBundleManager {

  private static final Logger _logger = Logger.getLogger(ResourceBundleManager.class.getName());

  /** namespace -> (bundle path -> bundle), in the order the bundles were added */
  private static final Map<String, LinkedHashMap<String, ResourceBundle>> bundles =
      new HashMap<String, LinkedHashMap<String, ResourceBundle>>();

  private static final Map<String, String> prefixes = new HashMap<String, String>();

  public static void manageBundle(String namespace, String bundlePath) {
    manageBundle(namespace, bundlePath, null);
  }

  public static synchronized void manageBundle(String namespace, String bundlePath, ClassLoader loader) {
    LinkedHashMap<String, ResourceBundle> nsBundles = bundles.get(namespace);
    if (nsBundles == null) {
      nsBundles = new LinkedHashMap<String, ResourceBundle>();
      bundles.put(namespace, nsBundles);
    }
    if (nsBundles.containsKey(bundlePath)) {
      return;
    }
    if (loader == null) {
      loader = Thread.currentThread().getContextClassLoader();
      if (loader == null) {
        loader = ResourceBundleManager.class.getClassLoader();
      }
    }
    try {
      nsBundles.put(bundlePath, ResourceBundle.getBundle(bundlePath.replace('/', '.'), java.util.Locale.getDefault(),
          loader));
    } catch (MissingResourceException e) {
      _logger.warning("Resource bundle " + bundlePath + " not found: " + e.getMessage());
    }
  }

  public static synchronized void setPrefix(String namespace, String prefix) {
    prefixes.put(namespace, prefix);
  }

  public static synchronized String getPrefix(String namespace) {
    return prefixes.get(namespace);
  }

  /** Returns the text of key from the first bundle of the namespace that holds it, or null. */
  public static String getString(String namespace, String key) {
    if (key == null) {
      return null;
    }
    List<ResourceBundle> nsBundles;
    synchronized (ResourceBundleManager.class) {
      LinkedHashMap<String, ResourceBundle> map = bundles.get(namespace);
      if (map == null) {
        return null;
      }
      nsBundles = new ArrayList<ResourceBundle>(map.values());
    }
    for (ResourceBundle bundle : nsBundles) {
      if (bundle.containsKey(key)) {
        return bundle.getString(key);
      }
    }
    return null;
  }

  /** Returns the text of key formatted with args, or null when no bundle holds the key. */
  public static String getString(String namespace, String key, Object... args) {
    String text = getString(namespace, key);
    if (text == null) {
      return null;
    }
    return format(text, args);
  }

  public static boolean containsKey(String namespace, String key) {
    return getString(namespace, key) != null;
  }

  /**
   * Returns the published form of message id: "<prefix>-<id>: <text>", the text formatted with args.
   * Without a prefix the id stands alone; without a text the arguments follow the id.
   */
  public static String getMessage(String namespace, String id, Object... args) {
    String prefix = getPrefix(namespace);
    String head = (prefix == null || prefix.length() == 0) ? id : prefix + "-" + id;
    String text = getString(namespace, id, args);
    if (text == null) {
      StringBuilder sb = new StringBuilder(head);
      if (args != null) {
        for (Object arg : args) {
          sb.append(' ').append(arg);
        }
      }
      return sb.toString();
    }
    return head + ": " + text;
  }

  /** MessageFormat when there are arguments; the text as it is otherwise (or when it is not a valid pattern). */
  public static String format(String text, Object... args) {
    if (text == null || args == null || args.length == 0) {
      return text;
    }
    try {
      return MessageFormat.format(text, args);
    } catch (IllegalArgumentException e) {
      return text;
    }
  }
}
