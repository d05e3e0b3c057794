/*
 * Hands out the shared collaborators of a patching session. Each getter creates its object on the
 * first call and returns that same object afterwards. Only the two product drivers come from
 * subclasses, through the abstract getProductDriverInstance and getDummyProductDriverInstance
 * hooks. Resource locations are plain protected fields, which subclasses may reassign.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.intg;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.MakeCloneHome;
import com.oracle.glcm.patch.auto.db.framework.sdk.engine.ContextPopulator;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.ApplicabilityTarget;
import com.oracle.glcm.patch.auto.db.framework.sdk.systeminstance.SystemInstance2UI;

import dbmodel.SystemInstance;
import dbmodel.common.Host;

import java.util.Comparator;

import oracle.dbsysmodel.driver.sdk.productdriver.DummyProductDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriver;

/**
 * This abstract class is to be implemented appropriately for patching sessions 
 * in any products. Implementations supply the product drivers; the other
 * components are created lazily and cached.
 */
public abstract class PatchPlanIntgFactory {

  protected ProductDriver productDriver;
  protected CommandFactory commandFactory ;
  protected ConfigGraph configGraph;
  protected ContextPopulator contextPopulator;
  protected ApplicabilityTarget applicabilityTarget;
  protected MakeCloneHome makeCloneHome;
  protected DummyProductDriver dummyProductDriver;
  /**
   * Filled with ProductDriver.HostComparator, not the DummyProductDriver comparator that
   * ConfigGraph uses to pick a default local host.
   */
  protected Comparator<Host> hostComparator;
  protected SystemInstance2UI systemInstance2UI;
  /**
   * Returned unchanged by the matching getters below; a subclass changes a location by assigning
   * these protected fields.
   */
  protected String logoLocation = "oracle/oplan/core/readme/oracle_em_12c_logo.png";
  protected String logoDesc = "Patching";
  protected String readmeResourceBundleLocation = "oracle/oplan/core/readme/Bundle.properties";
  protected String autoResourceBundleLocation = "oracle/oplan/sdk/resource/AutomationBundle.properties";

  protected abstract ProductDriver getProductDriverInstance();
  
  public ProductDriver getProductDriver() {
    if (productDriver == null) {
      // The hook runs again on a later call if it returned null, because caching only stops once
      // the field is non-null.
      productDriver = getProductDriverInstance();
    }
    return productDriver;
  }
  
  protected abstract DummyProductDriver getDummyProductDriverInstance();
  
  public DummyProductDriver getDummyProductDriver() {
    if(dummyProductDriver == null) {
      dummyProductDriver = getDummyProductDriverInstance();
    }
    return dummyProductDriver;
  }

  public CommandFactory getCommandFactory() {
    if (commandFactory == null) {
      commandFactory = new CommandFactory();
    }
    return commandFactory;
  }
  
  public ApplicabilityTarget getApplicabilityTarget() {
	if (applicabilityTarget == null) {
	    applicabilityTarget = new ApplicabilityTarget();
	  }
	return applicabilityTarget;
  }

  public ConfigGraph getConfigGraph(SystemInstance systemInstance, Host localHost) {
    
    // Only the first call's arguments are used; later calls return the cached graph even when
    // given a different system instance or host.
    if (configGraph == null) {
      configGraph = new ConfigGraph(systemInstance, localHost);
    }
    return configGraph;
  }


  public ContextPopulator getContextPopulator() {
    if (contextPopulator == null) {
      contextPopulator = new ContextPopulator();
    }
    return contextPopulator;
  }
  
  public String getLogoLocation() {
    return logoLocation;
  }

  public String getLogoDesc() {
    return logoDesc;
  }
  
  public String getReadmeResourceBundleLocation() {
    return readmeResourceBundleLocation;
  }
  
  public String getAutomationResourceBundleLocation() {
    return autoResourceBundleLocation;
  }
  
  public SystemInstance2UI getSystemInstance2UI() {
    if (systemInstance2UI == null) {
      systemInstance2UI = new SystemInstance2UI();
    }
    return systemInstance2UI;
  }
  
  @Deprecated
  public MakeCloneHome getMakeCloneHome(ProductDriver pd, ConfigGraph cg) {
    // Shares the makeCloneHome field with the other overload, so whichever overload runs first
    // decides the constructor arguments and both then return that object.
    if (makeCloneHome == null) {
      makeCloneHome = new MakeCloneHome(pd, cg);
    }
    return makeCloneHome;
  }
  
  
  public MakeCloneHome getMakeCloneHome(ConfigGraph cg, LocalInfo localInfo) {
    if(makeCloneHome == null) {
      makeCloneHome = new MakeCloneHome(cg, localInfo);
    }
    return makeCloneHome;
  }
  
  public Comparator<Host> getHostComparator() {
    if(hostComparator == null) {
      hostComparator = new ProductDriver.HostComparator();
    }
    return hostComparator;
  }
  
  
}
