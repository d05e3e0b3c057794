/*
 * Fills the inherited displayStringmap with readable labels for the CRS database model classes
 * when an instance is constructed. Icons are not registered.
 */
package com.oracle.glcm.patch.auto.db.product.systeminstance;

import com.oracle.glcm.patch.auto.db.framework.sdk.systeminstance.SystemInstance2UI;

import dbmodel.db_crs.ASMInstance;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.DBInstance;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.OracleListener;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

public class CRSSystemInstance2UI
  extends SystemInstance2UI
{
  public CRSSystemInstance2UI()
  {
    initIconMap();
    initDisplayStringMap();
  }
  
  /**
   * Left empty, so no icon entries are added by this class.
   */
  private void initIconMap() {}
  
  private void initDisplayStringMap()
  {
    // Each model class is a key with one fixed English label, e.g. SIDatabase shows as "Database"
    // and RACDatabase as "RAC Database".
    this.displayStringmap.put(ASMInstance.class, "ASM Instance");
    this.displayStringmap.put(DBInstance.class, "DB Instance");
    this.displayStringmap.put(HAS.class, "High Availability Service");
    this.displayStringmap.put(CRSCluster.class, "Oracle Cluster");
    this.displayStringmap.put(OracleListener.class, "Oracle Listener");
    this.displayStringmap.put(RACDBInstance.class, "RAC DB Instance");
    this.displayStringmap.put(RACDatabase.class, "RAC Database");
    this.displayStringmap.put(SIDatabase.class, "Database");
  }
}
