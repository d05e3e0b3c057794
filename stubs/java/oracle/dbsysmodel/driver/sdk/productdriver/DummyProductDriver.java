/* Stand-in for Oracle's oracle.dbsysmodel.driver.sdk.productdriver.DummyProductDriver: a product driver that does not
   ask the product but replays a system configuration snapshot, the file dbmodel.SystemInstance.writeFile wrote
   (e.g. /tmp/opatch_gi_apply_config.xml). The local host is the snapshot's Host whose host name is this host's name
   (with or without domain, case ignored); the local homes are the snapshot's homes on that host. */
package oracle.dbsysmodel.driver.sdk.productdriver;

import dbmodel.SystemInstance;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbsysmodel.driver.sdk.util.OsysUtility;

public class DummyProductDriver extends ProductDriver {

  private File dummyConfigFile;

  public void setDummyConfigFile(File dummyConfigFile) {
    this.dummyConfigFile = dummyConfigFile;
  }

  @Override
  public SystemInstance buildSystemInstance() {
    if (dummyConfigFile == null) {
      throw new ProductDriverException("No system configuration file was given to the dummy product driver.",
          ProductDriverException.Type.InvalidConfiguration);
    }
    SystemInstance si;
    try {
      si = new SystemInstance().readFile(dummyConfigFile);
    } catch (FileNotFoundException e) {
      throw new ProductDriverException("System configuration file not found: " + dummyConfigFile.getAbsolutePath(),
          e, ProductDriverException.Type.InvalidConfiguration);
    }
    setTop(si);
    ti = si;
    localInfo = makeLocalInfo(si);
    return si;
  }

  @Override
  public LocalInfo getLocalInfo() {
    return localInfo;
  }

  /** Sets the top target of the loaded model; this driver keeps the top saved in the snapshot. */
  public void setTop(SystemInstance si) {
  }

  private static LocalInfo makeLocalInfo(SystemInstance si) {
    String fullName = OsysUtility.getHostname();
    String shortName = fullName.indexOf('.') == -1 ? fullName : fullName.substring(0, fullName.indexOf('.'));
    LocalInfo info = new LocalInfo();
    Host localHost = null;
    for (Host host : si.getTargetsOfType(Host.class)) {
      if (shortName.equalsIgnoreCase(host.getHostName()) || fullName.equalsIgnoreCase(host.getHostName())) {
        localHost = host;
        break;
      }
    }
    info.setLocalHost(localHost);
    info.setLocalHostName(localHost != null ? localHost.getHostName() : shortName);
    List<OracleHome> homes = new ArrayList<OracleHome>();
    if (localHost != null) {
      for (OracleHome home : si.getAllHomes()) {
        if (home.getHosts() != null && home.getHosts().contains(localHost)) {
          homes.add(home);
        }
      }
    }
    info.setOracleHomes(homes);
    return info;
  }
}
