/* Part of the Oracle Clusterware stand-in (no Oracle counterpart): reads the clusterware state file
   <grid home>/crs/clusterware.state (key=value lines, format in README) that the oracle.cluster.* and oracle.ops.mgmt.*
   stand-ins answer from and that the stand-in srvctl and crsctl rewrite. The file is read again on every question. */
package oracle.cluster.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.sysman.oii.oiii.OiiiInventory;

public final class ClusterwareState {
  public static final String STATE_FILE = "crs" + File.separator + "clusterware.state";
  public static final String ONLINE = "ONLINE";

  private final String gridHome;
  private final File file;

  private ClusterwareState(String gridHome) {
    this.gridHome = gridHome;
    this.file = new File(gridHome, STATE_FILE);
  }

  /**
   * The state of the first home holding crs/clusterware.state among: the given home, the ORACLE_HOME system property,
   * the ORACLE_HOME environment variable, the CRS="true" home of the central inventory. Null if none has it.
   */
  public static ClusterwareState find(String home) {
    String[] homes = { home, System.getProperty("ORACLE_HOME"), System.getenv("ORACLE_HOME") };
    for (String h : homes) {
      if (h != null && h.length() > 0 && new File(h, STATE_FILE).isFile()) {
        return new ClusterwareState(h);
      }
    }
    String crsHome = inventoryCrsHome();
    if (crsHome != null && new File(crsHome, STATE_FILE).isFile()) {
      return new ClusterwareState(crsHome);
    }
    return null;
  }

  public String getGridHome() {
    return gridHome;
  }

  /** Value of the key, trimmed; null when absent or empty. */
  public String get(String key) {
    String v = read().getProperty(key);
    if (v == null || v.trim().length() == 0) {
      return null;
    }
    return v.trim();
  }

  public String get(String key, String def) {
    String v = get(key);
    return v == null ? def : v;
  }

  /** Comma-separated value of the key as a list (empty when absent). */
  public List<String> list(String key) {
    List<String> l = new ArrayList<String>();
    String v = get(key);
    if (v != null) {
      for (String s : v.split(",")) {
        if (s.trim().length() > 0) {
          l.add(s.trim());
        }
      }
    }
    return l;
  }

  public boolean isOnline(String key) {
    return ONLINE.equalsIgnoreCase(get(key));
  }

  /** "crs", "has" or "none". */
  public String configured() {
    return get("configured", "none").toLowerCase();
  }

  public String localNode() {
    return get("local.node");
  }

  /** True when the stack (CRS or Oracle Restart) runs on that node. */
  public boolean isStackOnline(String node) {
    return isOnline("node." + node + ".stack");
  }

  /** The node name as written in the file (the key "nodes"), matched without case; null if not a node. */
  public String nodeName(String node) {
    for (String n : list("nodes")) {
      if (n.equalsIgnoreCase(node)) {
        return n;
      }
    }
    return null;
  }

  /** The database unique name as written in the file (the key "databases"), matched without case; null if absent. */
  public String databaseName(String name) {
    for (String d : list("databases")) {
      if (d.equalsIgnoreCase(name)) {
        return d;
      }
    }
    return null;
  }

  private Properties read() {
    Properties p = new Properties();
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      p.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read clusterware state " + file + ": " + e.getMessage(), e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // ignore close failure
        }
      }
    }
    return p;
  }

  /** LOC of the HOME with CRS="true" in the central inventory: the folder the property
      oracle.installer.custom_inventory names, else the one of OiiiInventory.invPtrLocFor(ORACLE_HOME); or null. */
  private static String inventoryCrsHome() {
    String custom = System.getProperty("oracle.installer.custom_inventory");
    String oh = System.getProperty("ORACLE_HOME");
    if (oh == null || oh.length() == 0) {
      oh = System.getenv("ORACLE_HOME");
    }
    try {
      OiiiInventory.CentralInventory inv = custom != null && new File(custom).isDirectory()
          ? OiiiInventory.readInventory(new File(custom))
          : OiiiInventory.readCentralInventory(OiiiInventory.invPtrLocFor(oh));
      for (OiiiInventory.Home home : inv.homes) {
        if (home.crs) {
          return home.location;
        }
      }
    } catch (IOException e) {
      // no central inventory to read
    }
    return null;
  }
}
