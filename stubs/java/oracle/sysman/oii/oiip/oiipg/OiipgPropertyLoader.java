/* Stand-in for Oracle Universal Installer's oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader: the installer's
   location settings. getLocationFileLoc (read by reflection on Windows) answers the central inventory directory named
   by the oraInst.loc in force (see OiiiInventory.locateInvPtrLoc), or null. */
package oracle.sysman.oii.oiip.oiipg;

import java.io.File;
import java.io.IOException;

import oracle.sysman.oii.oiii.OiiiInventory;

public class OiipgPropertyLoader {

  public String getLocationFileLoc() {
    File oraInstLoc = OiiiInventory.locateInvPtrLoc(null);
    if (oraInstLoc == null) {
      return null;
    }
    try {
      return OiiiInventory.getCentralInventoryDir(oraInstLoc).getPath();
    } catch (IOException e) {
      return null;
    }
  }
}
