/* Stand-in for Oracle OPatch's oracle.opatch.ipm.IIPMReadServices: read access to an Oracle home's inventory as loaded
   by PrereqSession.getReadServices. */
package oracle.opatch.ipm;

public interface IIPMReadServices {

  /** True when the home is listed in the central inventory and its comps.xml could be read. */
  boolean isInventoryLoaded();

  /** The first home of the central inventory whose top-level component is oracle.crs (a Grid home), or null. */
  String findGridHomeLocation();

  InstalledComponent[] getTopLevelInstalledComponents();

  /** The local node recorded in the home's oraclehomeproperties.xml (CLUSTER_INFO/LOCAL_NODE), or null. */
  String getLocalNode();
}
