/*
 * Defines string names for database target types and Oracle home kinds, giving short lower-case
 * forms alongside dotted "oracle." identifiers.
 */
package com.oracle.glcm.patch.auto.db.product.constant;

public interface DBTargetHomeConstants {

	static final String SIDatabase = "SIDatabase";
	static final String SIDB = "sidb";
	static final String SIDB_ONLY = "sidb_only";
	static final String SIHA = "siha";
	static final String ORACLE_HOME_SIHA = "oracle.siha";
	static final String ORACLE_HOME_CRS = "oracle.crs";
	static final String ORACLE_HOME_SERVER = "oracle.server";
	static final String ORACLE_HOME_RAC = "oracle.rac";
	static final String CRS = "crs";
	static final String RAC = "rac";
	static final String RAC_ONE = "racone";
	static final String INACTIVE_RAC_ONE = "InactiveRACOne";
	/**
	 * Its value "OracleHome" differs in case from DBCommonPatchingConstants.ORACLE_HOME. A class
	 * implementing both interfaces must qualify either name, because an unqualified reference is
	 * ambiguous.
	 */
	static final String ORACLE_HOME = "OracleHome";
	static final String ALL_ORACLE_HOME = "AllOracleHome";
	static final String ORACLE_HOME_RAC_ONE = "OracleHomeRACOne";
	static final String RAC_DATABASE_INSTANCE = "RACDBInstance";
	static final String RACDATABASE = "RACDatabase";
}
