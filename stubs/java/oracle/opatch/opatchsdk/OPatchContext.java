/* Stand-in for Oracle OPatch's oracle.opatch.opatchsdk.OPatchContext: an in-process "opatch lsinventory" of one Oracle
   home. The home must be listed in the central inventory that its oraInst.loc names (the invPtrLoc given, else the
   -invPtrLoc property, else <home>/oraInst.loc) and have inventory/ContentsXML/comps.xml; its installed patches are
   the directories <home>/inventory/oneoffs/<id> holding etc/config/inventory.xml, in name order. */
package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.sysman.oii.oiii.OiiiInventory;

public class OPatchContext {

  private static OPatchContext instance;

  private final String oracleHome;

  private OPatchContext(String oracleHome) {
    this.oracleHome = oracleHome;
  }

  public static synchronized void destroyContextReference() {
    instance = null;
  }

  public static synchronized OPatchContext getInstance(String oracleHome, String invPtrLoc) throws OPatchException {
    if (instance != null && OiiiInventory.sameLocation(instance.oracleHome, oracleHome)) {
      return instance;
    }
    if (oracleHome == null || !new File(oracleHome).isDirectory()) {
      throw new OPatchException("Oracle Home " + oracleHome + " does not exist.", 73);
    }
    File oraInstLoc = invPtrLoc != null && invPtrLoc.trim().length() > 0 ? new File(invPtrLoc.trim())
        : OiiiInventory.invPtrLocFor(oracleHome);
    OiiiInventory.CentralInventory inventory;
    try {
      inventory = OiiiInventory.readCentralInventory(oraInstLoc);
    } catch (IOException e) {
      throw new OPatchException("Cannot load the central inventory through " + oraInstLoc.getAbsolutePath() + ": "
          + e.getMessage(), 73);
    }
    if (inventory.findHome(oracleHome) == null) {
      throw new OPatchException("Oracle Home " + oracleHome + " is not registered in the central inventory at "
          + inventory.location.getAbsolutePath() + ".", 73);
    }
    if (!OiiiInventory.compsXml(oracleHome).isFile()) {
      throw new OPatchException("Oracle Home " + oracleHome + " has no inventory (" + OiiiInventory.compsXml(oracleHome)
          + ").", 73);
    }
    instance = new OPatchContext(oracleHome);
    return instance;
  }

  public OPatchPatch[] getInstalledActivePatches() throws OPatchException {
    List<OPatchPatch> patches = new ArrayList<OPatchPatch>();
    for (File dir : OiiiInventory.installedPatchDirs(oracleHome)) {
      patches.add(OPatchPatch.read(dir));
    }
    return patches.toArray(new OPatchPatch[patches.size()]);
  }
}
