package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.glcm.patch.auto.db.Fixtures;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Every key the plug-in's code reads with a literal (getLocalizedString, getPublishedMessage, BundleUtils.getMessage,
 * and the message ids of new OPatchAutoException) is in the bundles the session registers (the host's and DBProductSupport.getResourceBundles()).
 */
public class BundleKeysTest {

  /** A string literal, or literals joined with +: "a" + "b". */
  private static final String LITERALS = "((?:\"(?:[^\"\\\\]|\\\\.)*\"\\s*\\+\\s*)*\"(?:[^\"\\\\]|\\\\.)*\")";

  private static final Pattern[] KEY_READS = {
    Pattern.compile("getLocalizedString\\s*\\(\\s*" + LITERALS),
    Pattern.compile("getPublishedMessage\\s*\\(\\s*" + LITERALS),
    Pattern.compile("getPublishedMessage\\s*\\(\\s*Integer\\s*\\.\\s*toString\\s*\\(\\s*(\\d+)\\s*\\)"),
    Pattern.compile("BundleUtils\\s*\\.\\s*getMessage\\s*\\(\\s*[^,()]+(?:\\(\\))?\\s*,\\s*\"([^\"]+)\""),
    // published ids thrown as OPatchAutoException
    Pattern.compile("new\\s+OPatchAutoException\\s*\\(\\s*Integer\\s*\\.\\s*toString\\s*\\(\\s*(\\d+)\\s*\\)"),
    Pattern.compile("new\\s+OPatchAutoException\\s*\\(\\s*\"(\\d+)\""),
  };

  private static void scan(File dir, Set<String> keys) throws IOException {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File f : files) {
      if (f.isDirectory()) {
        scan(f, keys);
      } else if (f.getName().endsWith(".java")) {
        String src = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        for (Pattern p : KEY_READS) {
          Matcher m = p.matcher(src);
          while (m.find()) {
            keys.add(m.group(1).replaceAll("\"\\s*\\+\\s*\"", "").replaceAll("^\"|\"$", ""));
          }
        }
      }
    }
  }

  @Test
  public void everyLiteralKeyIsInTheBundles() throws Exception {
    File sources = new File(System.getProperty("basedir", System.getProperty("user.dir")), "src/main/java");
    Set<String> keys = new TreeSet<String>();
    scan(sources, keys);
    // SDBCommonPatchAction asks for "\n", which no bundle holds: the host then answers the key, a line break
    keys.remove("\\n");
    assertTrue(keys.size() > 150, "keys found in " + sources + ": " + keys.size());

    Fixtures.registerBundles();
    List<String> missing = new ArrayList<String>();
    for (String key : keys) {
      if (!ResourceBundleManager.containsKey("opatchauto", key)) {
        missing.add(key);
      }
    }
    assertEquals(new ArrayList<String>(), missing, "keys read by the code but in no bundle");
  }
}
