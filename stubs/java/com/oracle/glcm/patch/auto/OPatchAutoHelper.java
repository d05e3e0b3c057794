/*
 * Stand-in for opatchauto's com.oracle.glcm.patch.auto.OPatchAutoHelper: message lookup through ResourceBundleManager
 * (namespace "opatchauto"; the host's own bundles are registered when the class is first used), the opatchauto home (system property OPatch.ORACLE_HOME), the local host name, the
 * host's version (key opatchauto.version of the host bundle) and small helpers.
 */
package com.oracle.glcm.patch.auto;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.remote.RemoteConnectionManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OPatchAutoHelper {

  /** Marks, at the start of a line, a message that a remote opatchauto session sends back (see Receiving). */
  public static final String OPATCHAUTO_REMOTE_MESSAGE_INDICATOR = "#OPATCHAUTO_MESSAGE#";

  static final String NAMESPACE = "opatchauto";
  static final String PREFIX = "OPATCHAUTO";
  static final String ORACLE_HOME_PROPERTY = "OPatch.ORACLE_HOME";

  private static final OPatchAutoHelper instance = new OPatchAutoHelper();

  static {
    manageResourceBundles();
  }

  public static OPatchAutoHelper getInstance() {
    return instance;
  }

  public String getOPatchAutoVersion() {
    return getLocalizedString("opatchauto.version");
  }

  /** Registers the host's bundles (resources/opatchauto/messages, opatchauto, usage) and the prefix OPATCHAUTO. */
  public static void manageResourceBundles() {
    ResourceBundleManager.manageBundle(NAMESPACE, "resources/opatchauto/messages", OPatchAutoHelper.class.getClassLoader());
    ResourceBundleManager.manageBundle(NAMESPACE, "resources/opatchauto/opatchauto", OPatchAutoHelper.class.getClassLoader());
    ResourceBundleManager.manageBundle(NAMESPACE, "resources/opatchauto/usage", OPatchAutoHelper.class.getClassLoader());
    ResourceBundleManager.setPrefix(NAMESPACE, PREFIX);
  }

  /** The text of key, formatted with args; the key itself when no bundle holds it. */
  public static String getLocalizedString(String key, Object... args) {
    String text = ResourceBundleManager.getString(NAMESPACE, key, args);
    return text != null ? text : key;
  }

  /** The published message of id: "OPATCHAUTO-<id>: <text>", formatted with args. */
  public static String getPublishedMessage(String messageId, Object... args) {
    return ResourceBundleManager.getMessage(NAMESPACE, messageId, args);
  }

  /** The published message when a bundle holds messageId, else null. */
  static String getPublishedMessageOrNull(String messageId, Object... args) {
    if (messageId == null || !ResourceBundleManager.containsKey(NAMESPACE, messageId)) {
      return null;
    }
    return getPublishedMessage(messageId, args);
  }

  /** The text of key formatted with args when a bundle holds key, else null. */
  static String getLocalizedStringOrNull(String key, Object... args) {
    return ResourceBundleManager.getString(NAMESPACE, key, args);
  }

  /** The Oracle home opatchauto runs from (system property OPatch.ORACLE_HOME). */
  public static String getOPatchAutoHome() throws OPatchAutoException {
    String home = System.getProperty(ORACLE_HOME_PROPERTY);
    if (home == null || home.trim().length() == 0) {
      throw new OPatchAutoException("68006", ORACLE_HOME_PROPERTY);
    }
    return home;
  }

  /** The name of this machine. */
  public static String getOPatchAutoHost() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }

  public static String getCurrentDateTimeStamp(String format) {
    return new SimpleDateFormat(format).format(new Date());
  }

  public static ClassLoader getPluginClassLoader() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return loader != null ? loader : OPatchAutoHelper.class.getClassLoader();
  }

  /** The UTF-8 bytes of chars. */
  public static byte[] toBytes(char[] chars) {
    if (chars == null) {
      return null;
    }
    ByteBuffer buffer = Charset.forName("UTF-8").encode(CharBuffer.wrap(chars));
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    return bytes;
  }

  public static RemoteConnectionManager getRemoteConnectionManager() throws OPatchAutoException {
    return RemoteConnectionManager.getRemoteConnectionManager();
  }
}
