package com.oracle.glcm.patch.auto.db.product;

import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.SkipTargetCookie;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;

import dbmodel.SystemInstance;
import dbmodel.common.BaseSWComponent;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Marks targets of a system instance that patching must leave alone, with a SkipTargetCookie that
 * applies to all phases.
 */
public class SIPatchingContext {
  private static final Logger logger = Logger.getLogger(SIPatchingContext.class.getName());

  private final SystemInstance config;

  /**
   * @param config the system instance whose targets are marked
   * @param graph the configuration graph built on the system instance; the marks are set on the targets themselves
   * @param flag the caller's option for the context; marking targets does not read it
   */
  public SIPatchingContext(SystemInstance config, ConfigGraph graph, boolean flag) {
    this.config = config;
  }

  /**
   * Skips the RAC database and its instances, and each home they run from that no other
   * component still to be patched runs from.
   */
  public void dontTouchRacDatabase(RACDatabase db) {
    logger.fine("Marking RAC database " + db.getName() + " to be skipped");
    db.setProperty(new SkipTargetCookie());
    List<OracleHome> homes = new ArrayList<OracleHome>();
    for (RACDBInstance instance : db.getDbInstances()) {
      instance.setProperty(new SkipTargetCookie());
      if (instance.getRuns_from() != null && !homes.contains(instance.getRuns_from())) {
        homes.add(instance.getRuns_from());
      }
    }
    for (OracleHome home : homes) {
      boolean usedByOthers = false;
      for (BaseSWComponent component : config.getTargetsOfType(BaseSWComponent.class)) {
        if (component.getRuns_from() == home && component.getProperty(SkipTargetCookie.class) == null) {
          usedByOthers = true;
          break;
        }
      }
      if (!usedByOthers) {
        logger.fine("Marking Oracle home " + home.getPath() + " to be skipped");
        home.setProperty(new SkipTargetCookie());
      }
    }
  }
}
