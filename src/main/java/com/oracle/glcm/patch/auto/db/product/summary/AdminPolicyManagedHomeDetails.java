package com.oracle.glcm.patch.auto.db.product.summary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands the admin- and policy-managed databases that the system configuration capture skipped
 * (database name to "adminManagedDB" or "policyManagedDB") from TopologyCreator to the patching
 * session, through a properties file. The session reads the file once and removes it, so a later
 * capture that skips nothing leaves no stale list behind.
 */
public class AdminPolicyManagedHomeDetails {
  static final String DETAILS_FILE = "/tmp/opatchauto_skipped_admin_policy_db.xml";

  private static final Logger _log = Logger.getLogger(AdminPolicyManagedHomeDetails.class.getName());

  private Map<String, String> homeInformation = new TreeMap<String, String>();

  public void addSkippedHomeToList(Map<String, String> dbNameToType) {
    homeInformation.putAll(dbNameToType);
  }

  public void storeInformation() {
    Properties details = new Properties();
    details.putAll(homeInformation);
    try (OutputStream out = new FileOutputStream(DETAILS_FILE)) {
      details.storeToXML(out, "databases skipped by the system configuration capture");
    } catch (IOException e) {
      _log.log(Level.WARNING, "Unable to write " + DETAILS_FILE, e);
    }
  }

  public void retrieveInformation() {
    File file = new File(DETAILS_FILE);
    if (!file.exists()) {
      return;
    }
    Properties details = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      details.loadFromXML(in);
      for (String name : details.stringPropertyNames()) {
        homeInformation.put(name, details.getProperty(name));
      }
    } catch (IOException e) {
      _log.log(Level.WARNING, "Unable to read " + DETAILS_FILE, e);
    }
    file.delete();
  }

  public Map<String, String> getHomeInformation() {
    return homeInformation;
  }
}
