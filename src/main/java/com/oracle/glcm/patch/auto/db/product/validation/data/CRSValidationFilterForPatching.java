/*
 * Builds, once when the class is loaded, one static list of eleven template model objects: a
 * cluster, a host, an Oracle home, a RAC database and instance, a single-instance database, a
 * listener, HAS, an OUI component, and an ASM cluster and instance. Each template is constructed,
 * has removeDefaultValues called on it, and then has selected fields filled with empty strings,
 * empty lists or newly constructed related objects. getObjectsToValidate returns that same list
 * instance to every caller, so the list is shared state whose contents the static block alone
 * fills.
 */
package com.oracle.glcm.patch.auto.db.product.validation.data;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.ASMCluster;
import dbmodel.db_crs.ASMInstance;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.OracleListener;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * List of CRS Objects to validate
 *
 */
public class CRSValidationFilterForPatching
{

   /**
    * Only the static initializer below fills this list. The ArrayList itself is handed out
    * directly, so a caller that adds or removes entries changes what every later caller sees.
    */
   private static final List<AbstractBaseTarget> objectsToValidate = new ArrayList<AbstractBaseTarget>();
   static {
	   CRSCluster cls = new CRSCluster();
	   // Every template follows the same order: construct it, call removeDefaultValues, run only
	   // the listed setters, then add it to the list.
	   cls.removeDefaultValues();
	   cls.setName("");
	   cls.setClusterName("");
	   cls.setNodes(new ArrayList<Host>());
	   cls.setHAS(new ArrayList<HAS>());
	   cls.setVersion("");
	   objectsToValidate.add(cls);
	   
	   Host host = new Host();
	   host.removeDefaultValues();
	   host.setHostName("");
	   host.setName("");
	   objectsToValidate.add(host);
	   
	   OracleHome oh = new OracleHome();
	   oh.removeDefaultValues();
	   oh.setName("");
	   oh.setPath("");
	   oh.setHomeType("");
	   oh.setHosts(new ArrayList<Host>());
	   oh.setHomeName("");
	   oh.setOwner("");
	   oh.setCentralInvPtr("");
	   oh.setOracleBaseLocation("");
	   oh.setDescription("");
	   oh.setARUId("");
	   objectsToValidate.add(oh);

	   RACDatabase racdb = new RACDatabase();
	   racdb.removeDefaultValues();
	   racdb.setDbInstances(new ArrayList<RACDBInstance>());
	   racdb.setDatabaseName("");
	   racdb.setName("");
	   racdb.setVersion("");
	   objectsToValidate.add(racdb);

	   RACDBInstance racdbInstance = new RACDBInstance();
	   racdbInstance.removeDefaultValues();
	   racdbInstance.setInstanceName("");
	   // References to other model objects get new, empty instances rather than the templates
	   // already in the list, so no template shares a related object with another.
	   racdbInstance.setDbRAC(new RACDatabase());
	   racdbInstance.setHost(new Host());
	   racdbInstance.setRuns_from(new OracleHome());
	   racdbInstance.setName("");
	   racdbInstance.setVersion("");
	   objectsToValidate.add(racdbInstance);
	   
	   SIDatabase sidb = new SIDatabase();
	   sidb.removeDefaultValues();
	   sidb.setDatabaseName("");
	   sidb.setHost(new Host());
	   sidb.setRuns_from(new OracleHome());
	   sidb.setName("");
	   objectsToValidate.add(sidb);
	   	   
	   OracleListener ol = new OracleListener();
	   ol.removeDefaultValues();
	   ol.setName("");
	   ol.setRuns_from(new OracleHome());
	   ol.setHost(new Host());
	   objectsToValidate.add(ol);
	   
	   HAS has = new HAS();
	   has.removeDefaultValues();
	   has.setCluster(new CRSCluster());
	   has.setHost(new Host());
	   has.setVersion("");
	   has.setRuns_from(new OracleHome());
	   has.setName("");
	   objectsToValidate.add(has);
	   
	   OUIComponent ouic = new OUIComponent();
	   ouic.removeDefaultValues();
	   ouic.setName("");
	   objectsToValidate.add(ouic);
	   
	   ASMCluster asm = new ASMCluster();
	   asm.removeDefaultValues();
	   asm.setASMinstances(new ArrayList<ASMInstance>());
	   asm.setName("");
	   objectsToValidate.add(asm);
	   
	   ASMInstance asmI = new ASMInstance();
	   asmI.removeDefaultValues();
	   asmI.setDisplayName("");
	   asmI.setName("");
	   objectsToValidate.add(asmI);

   }

   /**
    * Returns the shared list itself, not a copy. Its order follows the add calls above, starting
    * with the cluster.
    */
   public static List<AbstractBaseTarget> getObjectsToValidate()
   {
      return objectsToValidate;
   }
}
