package com.oracle.glcm.patch.auto.db.product.cookies;

import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.CloneCookie;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.MakeCloneHome;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;

import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;

/**
 * Makes clone homes for CRS applicability targets.
 * If a RAC or SI database running from the Oracle home has a CloneCookie set on it,
 * the clone described by that cookie is used for the home.
 */
public class CRSMakeCloneHome extends MakeCloneHome {

  final Logger logger = Logger.getLogger(CRSMakeCloneHome.class.getName());

  /**
   * Kept for existing callers. New code uses the LocalInfo constructor.
   */
  @Deprecated
  public CRSMakeCloneHome(ProductDriver pd, ConfigGraph cg) {
    super(pd, cg);
  }

  public CRSMakeCloneHome(ConfigGraph cg, LocalInfo localInfo) {
    super(cg, localInfo);
  }

  @Override
  public List<OracleHome> getHomeClone(OracleHome oh) {
    // Results are cached per home, and later calls get the first result. Cookies set after that
    // first call are not seen here.
    if (cloneMap.containsKey(oh)) {
      return cloneMap.get(oh);
    } else {
      // Logged only when the cache has no entry for this home.
      logger.info("Creating clone of " + oh.getPath());
      List<OracleHome> cloneHomes = new ArrayList<>();
      boolean racCloneCookieExist = false;
      boolean sidbCloneCookieExist = false;
      // Only rac and sidb homes are checked for database cookies. Any other home type goes
      // straight to the default clone.
      if (oh.getHomeType().equals(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.rac.toString())) {
        for (RACDatabase racDB : graph.getTargets(RACDatabase.class)) {
          // A RAC database is matched on its getOracleHome() string and an SI database on
          // getRuns_from().getPath(). Both use an exact string compare with oh.getPath().
          if (oh.getPath().equals(racDB.getOracleHome())) {
            if (racDB.getProperty(CloneCookie.class) != null) {
              if (((CloneCookie) racDB.getProperty(CloneCookie.class)).getClonePath() == null) {
                // This is thrown before anything is cached, so a later call for the same home runs
                // the search again.
                throw new ProductDriverException(
                    "CloneCookie should not be set with a null clone path.");
              }
              // One addCloneHome call is made for each matching database that has a cookie, so a
              // home shared by several databases gets several entries.
              addCloneHome(cloneHomes, oh,
                  ((CloneCookie) racDB.getProperty(CloneCookie.class)).getCloneName(),
                  ((CloneCookie) racDB.getProperty(CloneCookie.class)).getClonePath(),
                  ((CloneCookie) racDB.getProperty(CloneCookie.class)).getCloneOracleBaseLocation());
              racCloneCookieExist = true;
            }
          }
        }
      } else if (oh.getHomeType().equals(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.sidb.toString())) {
        for (SIDatabase siDB : graph.getTargets(SIDatabase.class)) {
          if (oh.getPath().equals(siDB.getRuns_from().getPath())) {
            if (siDB.getProperty(CloneCookie.class) != null) {
              if (((CloneCookie) siDB.getProperty(CloneCookie.class)).getClonePath() == null) {
                throw new ProductDriverException(
                    "CloneCookie should not be set with a null clone path.");
              }
              addCloneHome(cloneHomes, oh,
                  ((CloneCookie) siDB.getProperty(CloneCookie.class)).getCloneName(),
                  ((CloneCookie) siDB.getProperty(CloneCookie.class)).getClonePath(),
                  ((CloneCookie) siDB.getProperty(CloneCookie.class)).getCloneOracleBaseLocation());
              sidbCloneCookieExist = true;
            }
          }
        }
      }

      // Fall back to the default clone only when no database cookie supplied one
      if (!racCloneCookieExist && !sidbCloneCookieExist) {
        cloneHomes = super.getHomeClone(oh);
      }
      cloneMap.put(oh, cloneHomes);
      return cloneHomes;
    }
  }

  //This method "getClonePathforSIDB" is used for SIDB
  //It uses the clone cookie set on the DB, else the one set on the home,
  //else the default clone path derived from oh.getPath()
  public String getClonePathforSIDB(SIDatabase sidb, OracleHome oh) {
    // A cookie whose clone path is null gives null here. There is no null check as in
    // getHomeClone, and the next fallback is not tried.
    String clonePath = null;
    if (sidb.getProperty(CloneCookie.class) != null) {
      clonePath = ((CloneCookie) sidb.getProperty(CloneCookie.class)).getClonePath();
    } else if (oh.getProperty(CloneCookie.class) != null) {
      clonePath = ((CloneCookie) oh.getProperty(CloneCookie.class)).getClonePath();
    } else {
      clonePath = subCloneHomeDir(oh.getPath());
    }
    return clonePath;
  }

  //This method "getClonePathforRAC" is used for RACDB
  //It uses the clone cookie set on the DB, else the one set on the home,
  //else the default clone path derived from oh.getPath()
  public String getClonePathforRAC(RACDatabase racDB, OracleHome oh) {
    // As in getClonePathforSIDB, a cookie with a null clone path returns null.
    String clonePath = null;
    if (racDB.getProperty(CloneCookie.class) != null) {
      clonePath = ((CloneCookie) racDB.getProperty(CloneCookie.class)).getClonePath();
    } else if (oh.getProperty(CloneCookie.class) != null) {
      clonePath = ((CloneCookie) oh.getProperty(CloneCookie.class)).getClonePath();
    } else {
      clonePath = subCloneHomeDir(oh.getPath());
    }
    return clonePath;
  }
}
