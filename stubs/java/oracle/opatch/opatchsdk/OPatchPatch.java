/* Stand-in for Oracle OPatch's oracle.opatch.opatchsdk.OPatchPatch: one OPatch patch, read from the etc/config/
   inventory.xml of a patch directory (a staged patch, or an installed one under <home>/inventory/oneoffs/<id>).
   Elements read (root oneoff_inventory; README "A patch" gives the format):
     patch_id@number (else reference_id@number), unique_patch_id, minimum_opatch_version,
     online_rac_installable (rolling; absent = true), instance_shutdown (absent = true), sql_patch (absent = true),
     sql_patch_database_startup_mode ("upgrade" = UPGRADE, else NORMAL), os_platforms/platform@id.
   The defaults are those the plug-in's own PatchInventory applies to the same file. */
package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.sysman.oii.oiii.OiiiInventory;
import oracle.sysman.oii.oiii.OiiiVersion;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OPatchPatch {

  private String patchId;
  private String uniquePatchIdentifier;
  private OiiiVersion minimumOPatchVersion;
  private boolean rollingPatch;
  private boolean instanceShutdownPatch;
  private boolean sqlPatch;
  private SQLPatchStartupMode sqlPatchDatabaseStartupMode;
  private OPatchPlatform[] platforms;

  private OPatchPatch() {
  }

  /** The patch in the given patch directory (read from its etc/config/inventory.xml). */
  public static OPatchPatch[] getPatchesNoSymbolResolve(String patchDir) throws OPatchException {
    return new OPatchPatch[] { read(new File(patchDir)) };
  }

  static OPatchPatch read(File patchDir) throws OPatchException {
    File invXml = new File(patchDir, "etc" + File.separator + "config" + File.separator + "inventory.xml");
    Document doc;
    try {
      doc = OiiiInventory.parse(invXml);
    } catch (IOException e) {
      throw new OPatchException("Cannot read the patch metadata " + invXml.getAbsolutePath() + ": " + e.getMessage());
    }
    Element root = doc.getDocumentElement();
    OPatchPatch patch = new OPatchPatch();
    patch.patchId = attribute(root, "patch_id", "number");
    if (patch.patchId == null || patch.patchId.length() == 0) {
      patch.patchId = attribute(root, "reference_id", "number");
    }
    if (patch.patchId == null || patch.patchId.length() == 0) {
      throw new OPatchException("Patch number not found in " + invXml.getAbsolutePath());
    }
    patch.uniquePatchIdentifier = OiiiInventory.text(OiiiInventory.first(root, "unique_patch_id"));
    String minVersion = OiiiInventory.text(OiiiInventory.first(root, "minimum_opatch_version"));
    patch.minimumOPatchVersion = minVersion == null || minVersion.length() == 0 ? null : new OiiiVersion(minVersion);
    patch.rollingPatch = flag(root, "online_rac_installable");
    patch.instanceShutdownPatch = flag(root, "instance_shutdown");
    patch.sqlPatch = flag(root, "sql_patch");
    String mode = OiiiInventory.text(OiiiInventory.first(root, "sql_patch_database_startup_mode"));
    patch.sqlPatchDatabaseStartupMode = "upgrade".equalsIgnoreCase(mode) ? SQLPatchStartupMode.UPGRADE
        : SQLPatchStartupMode.NORMAL;
    List<OPatchPlatform> list = new ArrayList<OPatchPlatform>();
    NodeList platforms = root.getElementsByTagName("platform");
    for (int i = 0; i < platforms.getLength(); i++) {
      list.add(new OPatchPlatform(((Element) platforms.item(i)).getAttribute("id")));
    }
    patch.platforms = list.toArray(new OPatchPlatform[list.size()]);
    return patch;
  }

  private static String attribute(Element root, String tag, String name) {
    Element e = OiiiInventory.first(root, tag);
    return e == null ? null : e.getAttribute(name).trim();
  }

  private static boolean flag(Element root, String tag) {
    String value = OiiiInventory.text(OiiiInventory.first(root, tag));
    return value == null || value.length() == 0 || Boolean.parseBoolean(value);
  }

  public String getPatchId() {
    return patchId;
  }

  public OiiiVersion getMinimumOPatchVersion() {
    return minimumOPatchVersion;
  }

  public boolean isRollingPatch() {
    return rollingPatch;
  }

  public boolean isInstanceShutdownPatch() {
    return instanceShutdownPatch;
  }

  public String getUniquePatchIdentifier() {
    return uniquePatchIdentifier;
  }

  public boolean isSqlPatch() {
    return sqlPatch;
  }

  public SQLPatchStartupMode getSqlPatchDatabaseStartupMode() {
    return sqlPatchDatabaseStartupMode;
  }

  public OPatchPlatform[] getPlatforms() {
    return platforms;
  }
}
