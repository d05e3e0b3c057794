/*
 * Supplies the CRS-specific parts the patch-planning framework asks for: a command factory, config
 * graph, context populator, applicability target, clone-home helper, host comparator and UI
 * mapping, plus fixed resource paths for the logo, readme and automation bundles. Most getters
 * create their object on the first call and store it in an inherited field, so later calls return
 * that same instance even when they pass different arguments. The product driver getter returns
 * null, and the dummy driver and command factory are created new on each call.
 */
package com.oracle.glcm.patch.auto.db.product.intg;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.MakeCloneHome;
import com.oracle.glcm.patch.auto.db.framework.sdk.engine.ContextPopulator;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.intg.PatchPlanIntgFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.ApplicabilityTarget;
import com.oracle.glcm.patch.auto.db.framework.sdk.systeminstance.SystemInstance2UI;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandFactory;
import com.oracle.glcm.patch.auto.db.product.cookies.CRSMakeCloneHome;
import com.oracle.glcm.patch.auto.db.product.driver.CRSHostComparator;
import com.oracle.glcm.patch.auto.db.product.driver.crs.CRSDummyProductDriver;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;
import com.oracle.glcm.patch.auto.db.product.graphlib.CRSConfigGraph;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;
import com.oracle.glcm.patch.auto.db.product.systeminstance.CRSSystemInstance2UI;

import dbmodel.SystemInstance;
import dbmodel.common.Host;

import java.util.Comparator;

import oracle.dbsysmodel.driver.sdk.productdriver.DummyProductDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriver;

/**
 * Get product specific components from here.
 */
public class DBPatchPlanIntgFactory extends PatchPlanIntgFactory {

  @Override
  protected ProductDriver getProductDriverInstance() {
    // No product driver is supplied here, so callers receive null.
    return null;
  }

  @Override
  protected DummyProductDriver getDummyProductDriverInstance() {
    return new CRSDummyProductDriver();
  }

  @Override
  public CommandFactory getCommandFactory() {
    return new DBCommandFactory();
  }

  @Override
  public ConfigGraph getConfigGraph(SystemInstance systemGraph, Host localHost) {
    // The graph is built from the first call's system instance and local host; arguments passed on
    // later calls are ignored.
    if (configGraph == null) {
      configGraph = new CRSConfigGraph(systemGraph, localHost);
    }

    return configGraph;
  }

  @Override
  public ContextPopulator getContextPopulator() {
    if (contextPopulator == null) {
      contextPopulator = new CRSContextPopulator();
    }
    return contextPopulator;
  }

  @Override
  public ApplicabilityTarget getApplicabilityTarget() {
    if (applicabilityTarget == null) {
      applicabilityTarget = new CRSApplicabilityTarget();
    }

    return applicabilityTarget;
  }

  @Override
  public String getLogoLocation() {
    // Each call reassigns the inherited field to the fixed path before returning it, so a value
    // set elsewhere is overwritten here.
    logoLocation = "oracle/oplan/db/logo/oracle_em_12c_logo.png";
    return logoLocation;
  }

  @Override
  public String getLogoDesc() {
    logoDesc = "CRS Patching";
    return logoDesc;
  }

  @Override
  public String getReadmeResourceBundleLocation() {
    readmeResourceBundleLocation = "resources/opatchautodb/readme/Bundle.properties";
    return readmeResourceBundleLocation;
  }

  @Override
  public String getAutomationResourceBundleLocation() {
    // override bundle location
    autoResourceBundleLocation = "resources/opatchautodb/AutomationBundle.properties";
    return autoResourceBundleLocation;
  }

  @Override
  @Deprecated
  public MakeCloneHome getMakeCloneHome(ProductDriver productDriver,
      ConfigGraph configGraph) {
    // Both getMakeCloneHome overloads share the makeCloneHome cache, so whichever overload runs
    // first decides which CRSMakeCloneHome constructor builds the instance.
    if (makeCloneHome == null) {
      makeCloneHome = new CRSMakeCloneHome(productDriver, configGraph);
    }
    return makeCloneHome;
  }

  @Override
  public MakeCloneHome getMakeCloneHome(ConfigGraph configGraph, LocalInfo localInfo) {
    // A helper cached by the deprecated overload above is returned as is, and configGraph and
    // localInfo are then ignored.
    if (makeCloneHome == null) {
      makeCloneHome = new CRSMakeCloneHome(configGraph, localInfo);
    }
    return makeCloneHome;
  }

  @Override
  public Comparator<Host> getHostComparator() {
    // The same CRSHostComparator is handed out on every call once it has been created.
    if (hostComparator == null) {
      hostComparator = new CRSHostComparator();
    }
    return hostComparator;
  }

  @Override
  public SystemInstance2UI getSystemInstance2UI() {
    if (systemInstance2UI == null) {
      systemInstance2UI = new CRSSystemInstance2UI();
    }
    return systemInstance2UI;
  }

}
