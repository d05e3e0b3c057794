/*
 * Builds two static lists of template model objects for single-instance high-availability setups,
 * and picks one of them by a flag. Both lists hold seven entries in the same order, and six of
 * those entries (host, home, database, listener, OUI component and ASM instance) are the same
 * objects in both lists. The lists differ only in their first entry: the full list's HAS template
 * also sets runs_from to a new Oracle home, while the other list's HAS template leaves it unset.
 */
package com.oracle.glcm.patch.auto.db.product.validation.data;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.ASMInstance;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.OracleListener;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * List of SIHA Objects to validate
 *
 */
public class SIHAValidationFilterForPatching
{

   /**
    * Returned when the caller says SIHA is present.
    */
   private static final List<AbstractBaseTarget> objectsToValidate = new ArrayList<AbstractBaseTarget>();
   /**
    * Returned otherwise. It shares every entry with objectsToValidate except its HAS template.
    */
   private static final List<AbstractBaseTarget> onlySIDBObjectsToValidate = new ArrayList<AbstractBaseTarget>();
	
   static {
	   HAS has = new HAS();
	   has.removeDefaultValues();
	   has.setHost(new Host());
	   has.setVersion("");
	   has.setRuns_from(new OracleHome());
	   has.setName("");
	   objectsToValidate.add(has);
	   
	   // A second HAS is needed because this one must leave runs_from unset; reusing has would put
	   // the runs_from setting into both lists.
	   HAS has1 = new HAS();
	   has1.removeDefaultValues();
	   has1.setHost(new Host());
	   has1.setVersion("");
	   has1.setName("");
	   onlySIDBObjectsToValidate.add(has1);

	   Host host = new Host();
	   host.removeDefaultValues();
	   host.setHostName("");
	   host.setName("");
	   objectsToValidate.add(host);
	   
	   // Because the same instance sits in both lists, a change made to it through one list is
	   // visible through the other.
	   onlySIDBObjectsToValidate.add(host);

	   OracleHome oh = new OracleHome();
	   oh.removeDefaultValues();
	   oh.setName("");
	   oh.setDescription("");
	   oh.setPath("");
	   oh.setHomeType("");
	   oh.setHosts(new ArrayList<Host>());
	   oh.setHomeName("");
	   oh.setOwner("");
	   oh.setCentralInvPtr("");
	   oh.setOracleBaseLocation("");
	   objectsToValidate.add(oh);
	   
	   onlySIDBObjectsToValidate.add(oh);
	   
	   SIDatabase sidb = new SIDatabase();
	   sidb.removeDefaultValues();
	   sidb.setDatabaseName("");
	   sidb.setHost(new Host());
	   sidb.setRuns_from(new OracleHome());
	   sidb.setName("");
	   objectsToValidate.add(sidb);
	   
	   onlySIDBObjectsToValidate.add(sidb);
	   
	   OracleListener ol = new OracleListener();
	   ol.removeDefaultValues();
	   ol.setName("");
	   ol.setRuns_from(new OracleHome());
	   ol.setHost(new Host());
	   objectsToValidate.add(ol);
	   
	   onlySIDBObjectsToValidate.add(ol);
	   
	   OUIComponent ouic = new OUIComponent();
	   ouic.removeDefaultValues();
	   ouic.setName("");
	   objectsToValidate.add(ouic);

	   onlySIDBObjectsToValidate.add(ouic);
	   
	   ASMInstance asmI = new ASMInstance();
	   asmI.removeDefaultValues();
	   asmI.setDisplayName("");
	   asmI.setName("");
	   objectsToValidate.add(asmI);
	   

	   onlySIDBObjectsToValidate.add(asmI);
   }

   /**
    * true yields the list whose HAS template has runs_from set, and false yields the database-only
    * list. In both cases the shared static list is returned, not a copy.
    */
   public static List<AbstractBaseTarget> getObjectsToValidate(boolean hasSIHA)
   {
	   if(hasSIHA)
		   return objectsToValidate;
	   else
		   return onlySIDBObjectsToValidate;
   }
}
