/* Stand-in for Oracle's oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo: what a product driver knows about the
   local host: its name, its Host model object and the Oracle homes installed on it. */
package oracle.dbsysmodel.driver.sdk.productdriver;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.oii.oiii.OiiiInventory;

public class LocalInfo {

  private List<OracleHome> oracleHomes = new ArrayList<OracleHome>();
  private Host localHost;
  private String localHostName;

  public List<OracleHome> getOracleHomes() {
    return oracleHomes;
  }

  public void setOracleHomes(List<OracleHome> oracleHomes) {
    this.oracleHomes = oracleHomes;
  }

  /** The local home at that path (canonical paths compared), or null if there is none. */
  public OracleHome getHome(String path) {
    if (oracleHomes == null) {
      return null;
    }
    for (OracleHome home : oracleHomes) {
      if (OiiiInventory.sameLocation(home.getPath(), path)) {
        return home;
      }
    }
    return null;
  }

  public Host getLocalHost() {
    return localHost;
  }

  public void setLocalHost(Host localHost) {
    this.localHost = localHost;
  }

  public String getLocalHostName() {
    return localHostName;
  }

  public void setLocalHostName(String localHostName) {
    this.localHostName = localHostName;
  }
}
