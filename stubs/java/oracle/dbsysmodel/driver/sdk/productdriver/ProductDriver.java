/* Stand-in for Oracle's oracle.dbsysmodel.driver.sdk.productdriver.ProductDriver: base of the product drivers that
   build the system model (dbmodel.SystemInstance) of an installed product. Subclasses fill the protected field ti and
   keep what they know of the local host in localInfo; constructSystemInstance runs buildSystemInstance. */
package oracle.dbsysmodel.driver.sdk.productdriver;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import oracle.dbsysmodel.driver.sdk.util.OsysUtility;

public abstract class ProductDriver {

  protected SystemInstance ti;

  protected LocalInfo localInfo;

  public abstract SystemInstance buildSystemInstance() throws ProductDriverException;

  public abstract LocalInfo getLocalInfo();

  /** Builds the system model of the product and keeps it in ti. */
  public SystemInstance constructSystemInstance() {
    ti = buildSystemInstance();
    return ti;
  }

  /** Fills the properties a new target takes from its name when the driver set none: the display name. */
  protected void defaultValues(AbstractBaseTarget target) {
    if (target.getDisplayName() == null) {
      target.setDisplayName(target.getName());
    }
  }

  /** A copy of a home (new id, own lists and top-level component objects) for a home that is not shared. */
  protected OracleHome copyHome(OracleHome oh) {
    OracleHome copy = new OracleHome();
    copy.setName(oh.getName());
    copy.setDisplayName(oh.getDisplayName());
    copy.setDescription(oh.getDescription());
    copy.setType(oh.getType());
    copy.setVersion(oh.getVersion());
    copy.setHostName(oh.getHostName());
    copy.setPath(oh.getPath());
    copy.setHomeName(oh.getHomeName());
    copy.setHomeType(oh.getHomeType());
    copy.setOwner(oh.getOwner());
    copy.setIsShared(oh.getIsShared());
    copy.setOriginalOracleHome(oh.getOriginalOracleHome());
    copy.setOracleBaseLocation(oh.getOracleBaseLocation());
    copy.setCentralInvPtr(oh.getCentralInvPtr());
    copy.setInventoryLocation(oh.getInventoryLocation());
    copy.setARUId(oh.getARUId());
    copy.setPlatform(oh.getPlatform());
    copy.setHomeGuid(oh.getHomeGuid());
    copy.setOCM(oh.getOCM());
    copy.setVersionOPatch(oh.getVersionOPatch());
    copy.setPatches(oh.getPatches() == null ? null : new ArrayList<>(oh.getPatches()));
    copy.setHosts(oh.getHosts() == null ? null : new ArrayList<Host>(oh.getHosts()));
    copy.setInstalledSWComponents(oh.getInstalledSWComponents() == null ? null
        : new ArrayList<>(oh.getInstalledSWComponents()));
    copy.setTopLevelOUI(copyComponents(oh.getTopLevelOUI()));
    copy.setTopComponents(copyComponents(oh.getTopComponents()));
    return copy;
  }

  private static List<OUIComponent> copyComponents(List<OUIComponent> components) {
    if (components == null) {
      return null;
    }
    List<OUIComponent> copies = new ArrayList<OUIComponent>();
    for (OUIComponent c : components) {
      OUIComponent copy = new OUIComponent();
      copy.setName(c.getName());
      copy.setDisplayName(c.getDisplayName());
      copy.setVersion(c.getVersion());
      copies.add(copy);
    }
    return copies;
  }

  /**
   * Orders hosts for the planner: the comparator registered with HostComparatorCreator when there is one, else the
   * local host first and the others by host name.
   */
  public static class HostComparator implements Comparator<Host> {

    @Override
    public int compare(Host h1, Host h2) {
      Comparator<Host> registered = HostComparatorCreator.getInstance().getHostComparator();
      if (registered != null && !(registered instanceof HostComparator)) {
        return registered.compare(h1, h2);
      }
      String localName = OsysUtility.getHostname();
      if (localName.indexOf('.') != -1) {
        localName = localName.substring(0, localName.indexOf('.'));
      }
      if (h1.getHostName().equals(localName)) {
        return h2.getHostName().equals(localName) ? 0 : -1;
      }
      if (h2.getHostName().equals(localName)) {
        return 1;
      }
      return h1.getHostName().compareTo(h2.getHostName());
    }
  }
}
