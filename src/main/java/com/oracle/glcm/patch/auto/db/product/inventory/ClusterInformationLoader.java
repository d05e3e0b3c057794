/*
 * Finds the Grid Infrastructure home from the OUI inventory and answers questions about it:
 * whether the stack runs locally or on a named remote host, whether a full cluster, a
 * single-instance HA setup or a software-only install is present, and which version is installed.
 * getInstance returns the one shared object from the nested holder and runs home detection on each
 * call, but detection only does work until _crsHome has been set. Later queries read _crsHome and
 * the list of software-only homes filled during detection, and each creates its own
 * ClusterwareInfo. Stack status found by isCRSRunning is cached in crsStatus, and the OUI home
 * list in _localInfo is loaded once.
 */
package com.oracle.glcm.patch.auto.db.product.inventory;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;

import dbmodel.common.Host;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cluster.deployment.ClusterwareInfo;
import oracle.cluster.install.InstallException;
import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;
import oracle.ops.mgmt.cluster.ClusterInfoException;
import oracle.ops.mgmt.cluster.NoSuchCRSHomeException;
import oracle.ops.mgmt.cluster.NoSuchExecutableException;

/**
 * Use ClusterInformationLoader to load CRS version and GRID_HOME etc.
 */
public class ClusterInformationLoader {

  /**
   * NONE: stack status not checked yet.
   * RUNNING: CRS stack is running
   * NOT_RUNNING: CRS stack is not running.
   */
  enum CRSStatus {
    /**
     * Only isCRSRunning moves the status from NONE to RUNNING or NOT_RUNNING; once it has done so,
     * isStackRunning stops querying the clusterware.
     */
    NONE, RUNNING, NOT_RUNNING
  };

  private final Logger _logger = Logger.getLogger(ClusterInformationLoader.class.getName());

  /**
   * Set by detectCrsHome and never cleared, so the first home detected stays in use for the life
   * of the instance.
   */
  private String _crsHome;

  private LocalInfo _localInfo = null;

  /**
   * Homes not flagged as CRS in the inventory but containing bin/crsctl.bin; a non-empty list
   * means software-only when neither a cluster nor HA is configured.
   */
  private ArrayList<File> crsSftwareInsOnly = new ArrayList<File>();

  private ArrayList<Host> _hostList = new ArrayList<Host>();
  private CRSStatus crsStatus = CRSStatus.NONE;

  /**
   * CRSType: CRS, SI HA or Software installation only
   */
  public enum CrsType {
    NONE, CRS, SIHA, SOFTWARE_INSTALLATION_ONLY
  };

  /**
   * The ClusterStatus enum stores the status of a cluster and its members.
   */
  public enum ClusterStatus {
    CRS_RUNNING, CRS_NOT_RUNNING, CRS_STATUS_UNKNOWN
  };

  /**
   * Private constructor<br/>
   * One instance, please
   */
  private ClusterInformationLoader() {
  }

  /**
   * Method : getInstance<br/>
   * @return a singleton instance of the ClusterInformationLoader object
   */
  public static ClusterInformationLoader getInstance() {
    // Every call runs detection; the first successful run fixes the home, and if detection throws,
    // getInstance throws too.
    ClusterInformationLoader crsInfoLoader = Loader._crsInfoLoader;
    crsInfoLoader.loadInventory();
    return crsInfoLoader;
  }

  private void loadInventory() {
    detectCrsHome();
  }

  /*
   * get grid home
   */
  public String getGridHome() {
    return _crsHome;
  }

  /**
   * Method: isStackRunningOnRemote
   */
  public ClusterStatus isStackRunningOnRemote(String hostName) {
    _logger.info("hostName: " + hostName);
    ClusterStatus status = ClusterStatus.CRS_NOT_RUNNING;
    String crsHomePath = _crsHome;
    // The result is not cached: each call asks the clusterware about hostName, and an
    // InstallException is reported as CRS_STATUS_UNKNOWN and not as not running.
    File gridHome = new File(crsHomePath);
    ClusterwareInfo crsInfo = new ClusterwareInfo();
    try {
      if (crsInfo.isCRSRunning(gridHome.getAbsolutePath(), hostName)) {
        status = ClusterStatus.CRS_RUNNING;
      }
    } catch (InstallException e) {
      status = ClusterStatus.CRS_STATUS_UNKNOWN;
    }
    _logger.info("status: " + status.ordinal());
    return status;
  }

  /**
   * method: isGridHome
   * @param oracleHomePath
   * @return
   */
  public static boolean isGridHome(String oracleHomePath) {
    // detect whether this home is grid home
    String crsctlCmd = oracleHomePath + File.separator + DBCommonPatchingConstants.CRSCTL_COMMAND;
    // The suffix is ".exe" on Windows and ".bin" elsewhere; the home counts as a grid home when
    // that file exists, without running it.
    if (ComdevHelper.isWindows()) {
      crsctlCmd += ".exe";
    } else {
      crsctlCmd += ".bin";
    }
    File crsctl = new File(crsctlCmd);
    if (crsctl.exists()) {
      return true;
    }
    return false;
  }

  /**
   * Method : isStackRunning<br/>
   * @return true if CRS stack is running, otherwise return false<br/>
   */
  public boolean isStackRunning() {
    boolean running = false;
    // A cached RUNNING or NOT_RUNNING result is answered directly; NONE triggers a live check,
    // which may fill the cache.
    switch (crsStatus) {
      case RUNNING:
        running = true;
        break;
      case NOT_RUNNING:
        running = false;
        break;
      default:
        // get from ClusterWareInfo
        running = isCRSRunning();
        break;
    }
    _logger.log(Level.INFO, "running: " + running);
    return running;
  }

  private boolean isCRSRunning() {
    boolean running = false;
    String crsHomePath = _crsHome;
    CrsType crsType = CrsType.NONE;
    File gridHome = new File(crsHomePath);
    ClusterwareInfo crsInfo = new ClusterwareInfo();
    try {
      // Classification order is cluster, then HA, then software-only; if none applies, a
      // ProductDriverException is thrown.
      if (crsInfo.isCRSConfigured(crsHomePath)) {
        crsType = CrsType.CRS;
      } else if (crsInfo.isHAConfigured(crsHomePath)) {
        crsType = CrsType.SIHA;
      } else if (crsSftwareInsOnly.size() > 0) {
        // software installation only
        crsType = CrsType.SOFTWARE_INSTALLATION_ONLY;
      } else {
        throw new ProductDriverException(
            "No any valid Grid Home detected on current system",
            ProductDriverException.Type.ConfigurationNotSupported);
      }

      _logger.log(Level.INFO, "crsType: " + crsType);
      // A software-only install leaves running false, so crsStatus becomes NOT_RUNNING.
      if (crsType == CrsType.CRS) {
        running = crsInfo.isCRSRunning(gridHome.getAbsolutePath());
      } else if (crsType == CrsType.SIHA) {
        running = crsInfo.isHARunning(gridHome.getAbsolutePath());
      }
      if (running) {
        crsStatus = CRSStatus.RUNNING;
      } else {
        crsStatus = CRSStatus.NOT_RUNNING;
      }
    } catch (InstallException e) {
      // On an InstallException, crsStatus keeps its earlier value (NONE on the first call), so the
      // next isStackRunning call checks again, and this call returns false.
      _logger.log(Level.FINE, e.getMessage());
    }

    return running;
  }

  /**
   * method: getCRSType
   */
  public CrsType getCRSType() {
    // Uses the same classification as isCRSRunning without checking whether the stack runs; an
    // InstallException leaves the result NONE.
    CrsType crsType = CrsType.NONE;
    File gridHome = new File(_crsHome);
    ClusterwareInfo crsInfo = new ClusterwareInfo();
    try {
      if (crsInfo.isCRSConfigured(gridHome.getAbsolutePath())) {
        crsType = CrsType.CRS;
      } else if (crsInfo.isHAConfigured(gridHome.getAbsolutePath())) {
        crsType = CrsType.SIHA;
      } else if (crsSftwareInsOnly.size() > 0) {
        // software installation only
        crsType = CrsType.SOFTWARE_INSTALLATION_ONLY;
      } else {
        throw new ProductDriverException(
            "No any valid Grid Home detected on current system",
            ProductDriverException.Type.ConfigurationNotSupported);
      }
    } catch (InstallException e) {
      _logger.log(Level.FINE, e.getMessage());
    }
    return crsType;
  }

  /**
   * Method : isGridEnv<br/>
   * @return true if CRS is configured, otherwise return false<br/>
   */
  public boolean isGridEnv() {
    // getCRSType returns NONE when an InstallException was caught; the case with no grid home
    // throws instead of returning.
    CrsType type = this.getCRSType();
    if (type != CrsType.NONE) {
      return true;
    }
    return false;
  }

  /**
   * Method : getCrsVersion<br/>
   * @return the active CRS version, the SIHA release version, or the OUI
   *         version when the stack is down
   */
  public String getCrsVersion(boolean stackRunning) {
    String version = null;
    _logger.entering(ClusterInformationLoader.class.getName(), "getCrsVersion");
    // When the stack is down, the version comes from the OUI inventory instead of the clusterware.
    if (!stackRunning) {
      _logger.log(Level.FINE, "CRS stack is down. Now getting crs version by OUI.");
      return getCrsVersion();
    }
    CrsType crsType = this.getCRSType();
    File ohpath = new File(_crsHome);
    ClusterwareInfo crsInfo = new ClusterwareInfo();
    try {
      // Any type other than CRS, including SIHA and software-only, asks for the SIHA release
      // version.
      if (crsType != CrsType.CRS) {
        version = crsInfo.getSIHAReleaseVersionString(ohpath.getAbsolutePath());
      } else {
        version = crsInfo.getCRSActiveVersionString(ohpath.getAbsolutePath());
      }
    } catch (NoSuchExecutableException e) {
      throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
    } catch (NoSuchCRSHomeException e) {
      throw new ProductDriverException("OracleHome Path given does not exist",
          e, ProductDriverException.Type.UnableToCollectKnownInformation);
    } catch (ClusterInfoException e) {
      throw new ProductDriverException(e, ProductDriverException.Type.UnableToCollectKnownInformation);
    } catch (InstallException e) {
      throw new ProductDriverException(e, ProductDriverException.Type.ProductApiException);
    }
    return version;
  }

  /**
   * Method : getCrsVersion<br/>
   * @return crs version
   */
  protected String getCrsVersion() {
    createLocalInfo();
    String ver = "";
    // Comparing File objects instead of strings lets a trailing separator differ, because File
    // normalizes it; if no home matches, the empty string is returned.
    for (OracleHome oh : _localInfo.getOracleHomes()) {
      if (new File(oh.getPath()).equals(new File(_crsHome))) {
        // The version is taken from the first top-level OUI component of the matching home.
        ver = ((OUIComponent) oh.getTopLevelOUI().get(0)).getVersion();
        break;
      }
    }
    return ver;
  }

  private void createLocalInfo() {
    // The OUI home list is fetched only on the first call and reused afterwards.
    if (_localInfo == null) {
      _localInfo = new LocalInfo();
      _localInfo.setOracleHomes(OUIDriver.getLocalInfo());
      for (OracleHome oh : _localInfo.getOracleHomes()) {
        _logger.config("Found local home at " + oh.getPath());
      }
    }
  }

  /**
   * Method : findHostByName<br/><br/>
   * @return Host
   */
  protected Host findHostByName(String name) {
    for (Host host : _hostList) {
      if (host.getHostName().equals(name)) {
        return host;
      }
    }
    throw new ProductDriverException("Unknown host name in config:" + name,
        ProductDriverException.Type.InvalidConfiguration);
  }

  private String detectCrsHome() {
    // This early return makes repeated getInstance calls cheap once a home is known.
    if (_crsHome != null) {
      return _crsHome;
    }
    try {
      ArrayList<String[]> homes = OUIDriver.getHomesList();
      boolean hasCrs = false;
      // Each entry holds the path at index 0 and a flag at index 1; a later home flagged as CRS
      // overwrites an earlier one, so the last flagged home wins.
      for (Object home : homes) {
        String[] homeInfo = (String[]) home;
        String homePath = homeInfo[0];
        if ("IS_CRS_HOME".equals(homeInfo[1])) {
          _crsHome = homePath;
          hasCrs = true;
        } else { // we should check if crs software installation only
          File crsctl = new File(homePath + File.separator + "bin"
                  + File.separator + "crsctl.bin");
          if (crsctl.exists()) {
            crsSftwareInsOnly.add(new File(homePath));
          }
        }
      }
      // Without a flagged CRS home, the path in olr.loc is preferred, even if it is not in the
      // software-only list; otherwise the first software-only home is used.
      if (!hasCrs) {
       // software only installation: prefer the home recorded in /etc/oracle/olr.loc
       if (crsSftwareInsOnly.size() > 0) {
         String crsHomeInOlrFile = getCrsHomeFromOlrFile();
         if (crsHomeInOlrFile != null && crsHomeInOlrFile.length() != 0) {
             _crsHome = crsHomeInOlrFile;
         } else {
             // otherwise use the first software only home found
             _crsHome = crsSftwareInsOnly.get(0).getAbsolutePath();
         }

       }   
      } 

      // The inventory session is only ended on the success path; any exception in this block is
      // rethrown as a ProductDriverException that keeps only the message.
      OUIDriver.endStdInventorySession();
    } catch (Exception e) {
      throw new ProductDriverException(
                  "failed to detect Grid Infrastructure setup due to "
                    + e.getMessage());
    }

    // Reached when the inventory has neither a flagged CRS home nor a software-only home.
    if (_crsHome == null) {
      throw new ProductDriverException(
          "Cannot detect any valid Grid Infrastructure setup.");
    }
    return _crsHome;
  }

  private String getCrsHomeFromOlrFile() {
    // detect /etc/oracle/olr.loc
    // crs_home=<grid home path>
    File olrFile = new File("/etc/oracle/olr.loc");
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(olrFile));
      String line = null;
      while ((line = reader.readLine()) != null) {
        // Example: "crs_home=/u01/app/grid" yields "/u01/app/grid", untrimmed; a line with a
        // second "=" or an empty value (split drops trailing empties, so it gives length 1) is
        // skipped and the search goes on.
        if (line.contains("crs_home")) {
          //get the 2nd part after =
          String[] crshomeLine = line.split("=");
          if (crshomeLine != null && crshomeLine.length == 2) {
            return crshomeLine[1];
          }
        }
      }
    } catch (IOException e) {
      // A missing or unreadable file gives null, so the caller falls back to the first
      // software-only home.
      return null;
    } finally {
       if (reader != null) {
         try {
           reader.close();
         } catch (IOException e) {
           // ignore close failure
         }
       }
    }
    return null;
  }
  
  /**
   * singleton: LOADER<br/>
   */
  @SuppressWarnings("synthetic-access")
  private static class Loader {
    /**
     * The holder class is only initialized on first use, and JVM class initialization guarantees a
     * single instance even under concurrent first calls.
     */
    static ClusterInformationLoader _crsInfoLoader = new ClusterInformationLoader();
  }
}
