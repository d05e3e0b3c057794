/*
 * Stand-in for opatchauto's com.oracle.glcm.patch.auto.OPatchAutoException. The text given may be a numeric message id
 * of the bundles (namespace "opatchauto"): then the message is the published one ("OPATCHAUTO-<id>: text") formatted
 * with the arguments; or another key of the bundles: then its formatted text; otherwise the text itself, formatted
 * when arguments are given. getMessageID answers the id given as int,
 * else the numeric message id, else 1 (general failure); the main programs use it as their exit code.
 */
package com.oracle.glcm.patch.auto;

import com.oracle.cie.common.util.ResourceBundleManager;

public class OPatchAutoException extends Exception {

  private static final long serialVersionUID = 1L;

  static final int GENERAL_FAILURE = 1;

  private final int messageID;

  public OPatchAutoException(String message) {
    super(resolve(message));
    this.messageID = idOf(message);
  }

  public OPatchAutoException(String messageOrId, Object... messageFormatting) {
    super(resolve(messageOrId, messageFormatting));
    this.messageID = idOf(messageOrId);
  }

  public OPatchAutoException(String message, int messageID) {
    super(resolve(message));
    this.messageID = messageID;
  }

  public OPatchAutoException(String message, int messageID, Throwable cause) {
    super(resolve(message), cause);
    this.messageID = messageID;
  }

  public OPatchAutoException(String messageOrId, Throwable cause, Object... messageFormatting) {
    super(resolve(messageOrId, messageFormatting), cause);
    this.messageID = idOf(messageOrId);
  }

  public OPatchAutoException(Throwable cause) {
    super(cause);
    this.messageID = GENERAL_FAILURE;
  }

  public int getMessageID() {
    return messageID;
  }

  private static String resolve(String messageOrId, Object... args) {
    if (messageOrId == null) {
      return null;
    }
    String text = isNumeric(messageOrId)
        ? OPatchAutoHelper.getPublishedMessageOrNull(messageOrId, args)
        : OPatchAutoHelper.getLocalizedStringOrNull(messageOrId, args);
    return text != null ? text : ResourceBundleManager.format(messageOrId, args);
  }

  private static boolean isNumeric(String s) {
    if (s.length() == 0) {
      return false;
    }
    for (int i = 0; i < s.length(); i++) {
      if (!Character.isDigit(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  private static int idOf(String messageOrId) {
    if (messageOrId != null) {
      try {
        return Integer.parseInt(messageOrId.trim());
      } catch (NumberFormatException e) {
        // not a message id
      }
    }
    return GENERAL_FAILURE;
  }
}
