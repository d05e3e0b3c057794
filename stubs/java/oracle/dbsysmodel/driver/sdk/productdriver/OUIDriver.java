/* Stand-in for Oracle's oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver: static Oracle Universal Installer helpers
   for the product drivers. It reads the central inventory named by the oraInst.loc in force (OiiiInventory.
   locateInvPtrLoc: the -invPtrLoc property, else the oraInst.loc of the home set by setEnv("oracleHome"), of the OUI
   in use, or of ORACLE_HOME), each home's comps.xml and oraclehomeproperties.xml, and its installed patches
   (<home>/inventory/oneoffs). Nothing is held between calls, so endStdInventorySession has nothing to release. */
package oracle.dbsysmodel.driver.sdk.productdriver;

import dbmodel.common.BasePatch;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.sysman.oii.oiii.OiiiInventory;
import oracle.sysman.oii.oiii.OiiiVersion;

public class OUIDriver {

  private static final Logger logger = Logger.getLogger(OUIDriver.class.getName());

  private static final Map<String, String> env = new HashMap<String, String>();

  public static class Platform {

    /** The platform directory name under oui/lib, e.g. "linux64". */
    public static String getCurrentPlatformDirectoryName() {
      String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
      boolean is64 = System.getProperty("os.arch", "").contains("64");
      if (os.startsWith("linux")) {
        return is64 ? "linux64" : "linux";
      }
      if (os.startsWith("windows")) {
        return is64 ? "win64" : "win32";
      }
      if (os.startsWith("sunos") || os.startsWith("solaris")) {
        return "solaris";
      }
      if (os.startsWith("aix")) {
        return "aix";
      }
      if (os.startsWith("hp-ux")) {
        return "hpux";
      }
      return os.replace(" ", "");
    }
  }

  /** Sets an OUI session variable; "oracleHome" names the home whose oraInst.loc is used when -invPtrLoc is not set. */
  public static synchronized void setEnv(String key, String value) {
    env.put(key, value);
  }

  private static OiiiInventory.CentralInventory inventory() throws IOException {
    String sessionHome;
    synchronized (OUIDriver.class) {
      sessionHome = env.get("oracleHome");
    }
    File oraInstLoc = OiiiInventory.locateInvPtrLoc(sessionHome);
    if (oraInstLoc == null) {
      throw new IOException("No oraInst.loc found: give -invPtrLoc or set ORACLE_HOME.");
    }
    return OiiiInventory.readCentralInventory(oraInstLoc);
  }

  /** The homes of the central inventory: [0] = location, [1] = "IS_CRS_HOME" for the home marked CRS="true", else "". */
  public static ArrayList<String[]> getHomesList() throws Exception {
    ArrayList<String[]> homes = new ArrayList<String[]>();
    for (OiiiInventory.Home home : inventory().homes) {
      homes.add(new String[] { home.location, home.crs ? "IS_CRS_HOME" : "" });
    }
    return homes;
  }

  public static void endStdInventorySession() {
  }

  /**
   * The homes of the central inventory whose comps.xml can be read, as model objects: name, path, version and
   * top-level components (comps.xml), Oracle base, ARU platform id and name, GUID (oraclehomeproperties.xml), owner
   * (of the home directory), the oraInst.loc read, installed patches; not shared, no hosts yet.
   */
  public static List<OracleHome> getLocalInfo() {
    List<OracleHome> result = new ArrayList<OracleHome>();
    OiiiInventory.CentralInventory inventory;
    try {
      inventory = inventory();
    } catch (IOException e) {
      logger.log(Level.WARNING, "Cannot read the central inventory: " + e.getMessage());
      return result;
    }
    for (OiiiInventory.Home home : inventory.homes) {
      List<OiiiInventory.Component> topLevel;
      try {
        topLevel = OiiiInventory.readTopLevelComponents(home.location);
      } catch (IOException e) {
        logger.log(Level.WARNING, "Cannot read the inventory of home " + home.location + ": " + e.getMessage());
        continue;
      }
      Map<String, String> props;
      try {
        props = OiiiInventory.readHomeProperties(home.location);
      } catch (IOException e) {
        logger.log(Level.WARNING, "Cannot read oraclehomeproperties.xml of home " + home.location + ": "
            + e.getMessage());
        props = new HashMap<String, String>();
      }
      OracleHome oh = new OracleHome();
      oh.setName(home.name);
      oh.setHomeName(home.name);
      oh.setDisplayName(home.name);
      oh.setPath(home.location);
      List<OUIComponent> components = new ArrayList<OUIComponent>();
      for (OiiiInventory.Component c : topLevel) {
        OUIComponent component = new OUIComponent();
        component.setName(c.name);
        component.setDisplayName(c.externalName != null ? c.externalName : c.name);
        component.setVersion(c.version);
        components.add(component);
      }
      oh.setTopLevelOUI(components);
      if (!topLevel.isEmpty()) {
        oh.setVersion(topLevel.get(0).version);
      }
      oh.setOracleBaseLocation(props.get("ORACLE_BASE"));
      oh.setARUId(props.get("ARU_ID"));
      oh.setPlatform(props.get("ARU_ID_DESCRIPTION"));
      oh.setHomeGuid(props.get("GUID"));
      oh.setOwner(checkFileOwner(new File(home.location)));
      oh.setCentralInvPtr(inventory.invPtrLoc.getPath());
      oh.setInventoryLocation(inventory.invPtrLoc.getPath());
      oh.setIsShared(false);
      oh.setPatches(installedPatches(home.location));
      result.add(oh);
    }
    return result;
  }

  private static List<BasePatch> installedPatches(String oracleHome) {
    List<BasePatch> patches = new ArrayList<BasePatch>();
    for (File dir : OiiiInventory.installedPatchDirs(oracleHome)) {
      try {
        BasePatch patch = new BasePatch();
        patch.setPatchID(OPatchPatch.getPatchesNoSymbolResolve(dir.getPath())[0].getPatchId());
        patches.add(patch);
      } catch (OPatchException e) {
        logger.log(Level.WARNING, e.getMessage());
      }
    }
    return patches;
  }

  /** The NODE_LIST of that home in the central inventory; empty if the home or the inventory is not found. */
  public static String[] fetchNodeNames(String homePath) {
    try {
      OiiiInventory.Home home = inventory().findHome(homePath);
      if (home != null) {
        return home.nodes.toArray(new String[home.nodes.size()]);
      }
    } catch (IOException e) {
      logger.log(Level.WARNING, "Cannot read the central inventory: " + e.getMessage());
    }
    return new String[0];
  }

  public static boolean areLocationsSame(String path1, String path2) {
    return OiiiInventory.sameLocation(path1, path2);
  }

  public static boolean firstVersionLaterThanSecond(String version1, String version2) {
    return new OiiiVersion(version1).laterThan(new OiiiVersion(version2));
  }

  /** The user owning the file, or null if it cannot be read. */
  public static String checkFileOwner(File file) {
    try {
      return Files.getOwner(file.toPath()).getName();
    } catch (IOException e) {
      return null;
    }
  }

  /** The group owning the file, or null if it cannot be read. */
  public static String checkFileGroup(File file) {
    try {
      return Files.readAttributes(file.toPath(), PosixFileAttributes.class).group().getName();
    } catch (IOException e) {
      return null;
    } catch (UnsupportedOperationException e) {
      return null;
    }
  }

  /** The Oracle base of a home: the ORACLE_BASE property of its oraclehomeproperties.xml, or null. */
  public static String checkOracleBase(String oracleHome) {
    try {
      return OiiiInventory.readHomeProperties(oracleHome).get("ORACLE_BASE");
    } catch (IOException e) {
      return null;
    }
  }

  /** The version of the OUI that last saved the central inventory (VERSION_INFO/SAVED_WITH), or null. */
  public static String getOUIVersion() {
    try {
      return inventory().savedWith;
    } catch (IOException e) {
      return null;
    }
  }
}
