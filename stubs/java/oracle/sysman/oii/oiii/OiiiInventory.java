/* The stand-in's own reader of the Oracle Universal Installer inventory files (no class of this name is called by the
   plug-in; it stands in for OUI's inventory loading and serves OUIDriver, PrereqSession, OPatchContext,
   OiipgPropertyLoader and ClusterwareState). Files, as laid out on the stand-in machine (formats in README
   "Stand-in Oracle machine"):
     oraInst.loc                                   inventory_loc=<central inventory dir>, inst_group=<group>
     <inventory>/ContentsXML/inventory.xml          INVENTORY/VERSION_INFO/SAVED_WITH, HOME_LIST/HOME(NAME,LOC,
                                                   CRS="true", REMOVED="T")/NODE_LIST/NODE(NAME)
     <home>/inventory/ContentsXML/comps.xml         PRD_LIST/TL_LIST/COMP(NAME,VER)[/EXT_NAME]
     <home>/inventory/ContentsXML/oraclehomeproperties.xml
                                                   ORACLEHOME_INFO/GUID, ARU_PLATFORM_INFO/ARU_ID, ARU_ID_DESCRIPTION,
                                                   CLUSTER_INFO/LOCAL_NODE(NAME), PROPERTY_LIST/PROPERTY(NAME,VAL)
     <home>/inventory/oneoffs/<id>/etc/config/inventory.xml   (an installed patch; read by OPatchPatch) */
package oracle.sysman.oii.oiii;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class OiiiInventory {

  /** System property set from opatchauto's -invPtrLoc (DBPatchingHelper.setupEnvironment). */
  public static final String INV_PTR_LOC_PROPERTY = "oracle.installer.invPtrLoc";

  private OiiiInventory() {
  }

  /** One HOME entry of the central inventory. */
  public static class Home {
    public String name;
    public String location;
    public boolean crs;
    public List<String> nodes = new ArrayList<String>();
  }

  /** The central inventory: the OUI version it was saved with and its homes (removed ones left out). */
  public static class CentralInventory {
    public File invPtrLoc;
    public File location;
    public String savedWith;
    public List<Home> homes = new ArrayList<Home>();

    public Home findHome(String path) {
      for (Home home : homes) {
        if (sameLocation(home.location, path)) {
          return home;
        }
      }
      return null;
    }
  }

  /** One COMP entry of a home's comps.xml. */
  public static class Component {
    public String name;
    public String version;
    public String externalName;
  }

  /** The oraInst.loc for a home: the -invPtrLoc property when set, else <home>/oraInst.loc. */
  public static File invPtrLocFor(String oracleHome) {
    String prop = System.getProperty(INV_PTR_LOC_PROPERTY);
    if (prop != null && prop.trim().length() > 0) {
      return new File(prop.trim());
    }
    return new File(oracleHome, "oraInst.loc");
  }

  /**
   * The oraInst.loc in force when no home is named: the -invPtrLoc property; else the oraInst.loc of the session's
   * Oracle home (OUIDriver.setEnv("oracleHome")), of the home of the OUI in use (property oracle.installer.oui_loc =
   * <home>/oui), or of ORACLE_HOME (system property, then environment). The first existing one wins; null if none.
   */
  public static File locateInvPtrLoc(String sessionHome) {
    String prop = System.getProperty(INV_PTR_LOC_PROPERTY);
    if (prop != null && prop.trim().length() > 0) {
      return new File(prop.trim());
    }
    List<String> homes = new ArrayList<String>();
    homes.add(sessionHome);
    String ouiLoc = System.getProperty("oracle.installer.oui_loc");
    homes.add(ouiLoc == null ? null : new File(ouiLoc).getParent());
    homes.add(System.getProperty("ORACLE_HOME"));
    homes.add(System.getenv("ORACLE_HOME"));
    for (String home : homes) {
      if (home != null && home.length() > 0 && new File(home, "oraInst.loc").isFile()) {
        return new File(home, "oraInst.loc");
      }
    }
    return null;
  }

  /** The central inventory directory that an oraInst.loc names (inventory_loc). */
  public static File getCentralInventoryDir(File oraInstLoc) throws IOException {
    Properties props = new Properties();
    InputStream in = new FileInputStream(oraInstLoc);
    try {
      props.load(in);
    } finally {
      in.close();
    }
    String loc = props.getProperty("inventory_loc");
    if (loc == null || loc.trim().length() == 0) {
      throw new IOException("No inventory_loc in " + oraInstLoc.getAbsolutePath());
    }
    return new File(loc.trim());
  }

  /** Reads <inventory_loc>/ContentsXML/inventory.xml of the given oraInst.loc. */
  public static CentralInventory readCentralInventory(File oraInstLoc) throws IOException {
    CentralInventory inv = readInventory(getCentralInventoryDir(oraInstLoc));
    inv.invPtrLoc = oraInstLoc;
    return inv;
  }

  /** Reads <central inventory dir>/ContentsXML/inventory.xml. */
  public static CentralInventory readInventory(File location) throws IOException {
    CentralInventory inv = new CentralInventory();
    inv.location = location;
    Document doc = parse(new File(inv.location, "ContentsXML" + File.separator + "inventory.xml"));
    inv.savedWith = text(first(doc.getDocumentElement(), "SAVED_WITH"));
    NodeList homes = doc.getElementsByTagName("HOME");
    for (int i = 0; i < homes.getLength(); i++) {
      Element e = (Element) homes.item(i);
      if ("T".equalsIgnoreCase(e.getAttribute("REMOVED"))) {
        continue;
      }
      Home home = new Home();
      home.name = e.getAttribute("NAME");
      home.location = e.getAttribute("LOC");
      home.crs = "true".equalsIgnoreCase(e.getAttribute("CRS"));
      NodeList nodes = e.getElementsByTagName("NODE");
      for (int j = 0; j < nodes.getLength(); j++) {
        home.nodes.add(((Element) nodes.item(j)).getAttribute("NAME"));
      }
      inv.homes.add(home);
    }
    return inv;
  }

  /** The installed patches' directories <home>/inventory/oneoffs/<id> that hold etc/config/inventory.xml, by name. */
  public static List<File> installedPatchDirs(String oracleHome) {
    List<File> result = new ArrayList<File>();
    File[] dirs = new File(oracleHome, "inventory" + File.separator + "oneoffs").listFiles();
    if (dirs != null) {
      Arrays.sort(dirs);
      for (File dir : dirs) {
        if (new File(dir, "etc" + File.separator + "config" + File.separator + "inventory.xml").isFile()) {
          result.add(dir);
        }
      }
    }
    return result;
  }

  public static File compsXml(String oracleHome) {
    return new File(oracleHome, "inventory" + File.separator + "ContentsXML" + File.separator + "comps.xml");
  }

  /** The top-level components (TL_LIST) of a home's comps.xml, in file order. */
  public static List<Component> readTopLevelComponents(String oracleHome) throws IOException {
    Element tlList = first(parse(compsXml(oracleHome)).getDocumentElement(), "TL_LIST");
    return components(tlList);
  }

  /** oraclehomeproperties.xml flattened: GUID, ARU_ID, ARU_ID_DESCRIPTION, LOCAL_NODE and each PROPERTY NAME=VAL. */
  public static Map<String, String> readHomeProperties(String oracleHome) throws IOException {
    Element root = parse(new File(oracleHome, "inventory" + File.separator + "ContentsXML" + File.separator
        + "oraclehomeproperties.xml")).getDocumentElement();
    Map<String, String> props = new LinkedHashMap<String, String>();
    putText(props, root, "GUID");
    putText(props, root, "ARU_ID");
    putText(props, root, "ARU_ID_DESCRIPTION");
    Element localNode = first(root, "LOCAL_NODE");
    if (localNode != null) {
      props.put("LOCAL_NODE", localNode.getAttribute("NAME"));
    }
    NodeList list = root.getElementsByTagName("PROPERTY");
    for (int i = 0; i < list.getLength(); i++) {
      Element e = (Element) list.item(i);
      props.put(e.getAttribute("NAME"), e.getAttribute("VAL"));
    }
    return props;
  }

  public static boolean sameLocation(String p1, String p2) {
    if (p1 == null || p2 == null) {
      return p1 == p2;
    }
    try {
      return new File(p1).getCanonicalFile().equals(new File(p2).getCanonicalFile());
    } catch (IOException e) {
      return new File(p1).getAbsoluteFile().equals(new File(p2).getAbsoluteFile());
    }
  }

  /** Parses an XML file without resolving external entities or DTDs; any failure is an IOException. */
  public static Document parse(File file) throws IOException {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(file);
      doc.getDocumentElement().normalize();
      return doc;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Cannot read " + file.getAbsolutePath() + ": " + e.getMessage(), e);
    }
  }

  /** First descendant element with that tag, or null. */
  public static Element first(Element parent, String tag) {
    if (parent == null) {
      return null;
    }
    NodeList list = parent.getElementsByTagName(tag);
    return list.getLength() > 0 ? (Element) list.item(0) : null;
  }

  /** Trimmed text of an element, or null when the element is absent. */
  public static String text(Element e) {
    return e == null ? null : e.getTextContent().trim();
  }

  private static void putText(Map<String, String> props, Element root, String tag) {
    String value = text(first(root, tag));
    if (value != null) {
      props.put(tag, value);
    }
  }

  private static List<Component> components(Element parent) {
    List<Component> result = new ArrayList<Component>();
    if (parent == null) {
      return result;
    }
    NodeList list = parent.getElementsByTagName("COMP");
    for (int i = 0; i < list.getLength(); i++) {
      Element e = (Element) list.item(i);
      Component c = new Component();
      c.name = e.getAttribute("NAME");
      c.version = e.getAttribute("VER");
      Node ext = first(e, "EXT_NAME");
      c.externalName = ext == null ? null : ext.getTextContent().trim();
      result.add(c);
    }
    return result;
  }
}
