/* Stand-in for Oracle OPatch's oracle.opatch.PrereqSession: loads an Oracle home's inventory for read access: the
   central inventory its oraInst.loc names (the -invPtrLoc property, else <home>/oraInst.loc), the home's comps.xml and
   its oraclehomeproperties.xml. A home that cannot be loaded gives read services whose isInventoryLoaded() is false. */
package oracle.opatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.InstalledComponent;
import oracle.sysman.oii.oiii.OiiiInventory;

public class PrereqSession {

  public static IIPMReadServices getReadServices(String oracleHome) throws Exception {
    OiiiInventory.CentralInventory inventory = null;
    List<OiiiInventory.Component> topLevel = null;
    Map<String, String> properties = new HashMap<String, String>();
    try {
      inventory = OiiiInventory.readCentralInventory(OiiiInventory.invPtrLocFor(oracleHome));
      topLevel = OiiiInventory.readTopLevelComponents(oracleHome);
      properties = OiiiInventory.readHomeProperties(oracleHome);
    } catch (IOException e) {
      // what could be read stays; isInventoryLoaded() tells the caller
    }
    return new ReadServices(oracleHome, inventory, topLevel, properties);
  }

  private static class ReadServices implements IIPMReadServices {

    private final String oracleHome;
    private final OiiiInventory.CentralInventory inventory;
    private final List<OiiiInventory.Component> topLevel;
    private final Map<String, String> properties;

    ReadServices(String oracleHome, OiiiInventory.CentralInventory inventory, List<OiiiInventory.Component> topLevel,
        Map<String, String> properties) {
      this.oracleHome = oracleHome;
      this.inventory = inventory;
      this.topLevel = topLevel;
      this.properties = properties;
    }

    @Override
    public boolean isInventoryLoaded() {
      return inventory != null && inventory.findHome(oracleHome) != null && topLevel != null;
    }

    @Override
    public String findGridHomeLocation() {
      if (inventory == null) {
        return null;
      }
      for (OiiiInventory.Home home : inventory.homes) {
        try {
          for (OiiiInventory.Component c : OiiiInventory.readTopLevelComponents(home.location)) {
            if ("oracle.crs".equals(c.name)) {
              return home.location;
            }
          }
        } catch (IOException e) {
          // a home whose comps.xml cannot be read is not a Grid home we can use
        }
      }
      return null;
    }

    @Override
    public InstalledComponent[] getTopLevelInstalledComponents() {
      List<InstalledComponent> result = new ArrayList<InstalledComponent>();
      if (topLevel != null) {
        for (final OiiiInventory.Component c : topLevel) {
          result.add(new InstalledComponent() {
            @Override
            public String getVersion() {
              return c.version;
            }
          });
        }
      }
      return result.toArray(new InstalledComponent[result.size()]);
    }

    @Override
    public String getLocalNode() {
      return properties.get("LOCAL_NODE");
    }
  }
}
