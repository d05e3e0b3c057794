/*
 * Holds string constants: database type labels, replication and sharding method labels, the Oracle
 * thin JDBC URL prefix, and the SQL text run against the shard catalog.
 */
package com.oracle.glcm.patch.auto.db.product.driver.jdbc.constant;

public final class JDBCStringResources {

    /**
     * Labels for how a database is deployed.
     */
    public static final String ADMIN_RAC_DB_TYPE = "ADMIN_RAC";
    public static final String POLICY_RAC_DB_TYPE = "POLICY_RAC";
    public static final String SIHA_DB_TYPE = "SIHA";
    public static final String UNKNOWN_DB_TYPE = "UNKNOWN";
    public static final String NON_RAC_DB_TYPE = "NON_RAC";

    //JDBC related strings
    public static final String JDBC_ORACLE_THIN = "jdbc:oracle:thin:@";
    public static final String SIHA_SIDB = "siha-sidb";
    public static final String JDBC = "jdbc";
    public static final String GSM_SET_UP = "GSM_SET_UP";
    public static final String REPLICATON_CONFIGURED = "REPLICATON_CONFIGURED";
    public static final String GOLDEN_GATE = "Goldengate";
    public static final String DATA_GUARD = "Dataguard";
    public static final String USER_DEFINED = "user-defined";
    public static final String SYSTEM_MANAGED = "system-managed";
    public static final String COMPOSITE = "composite";

    /**
     * getAllShardDBDetails reads these columns by name, so they must keep these names, but their
     * order can change.
     */
    public static final String DATABASE_VIEW_QUERY = "SELECT DB_UNIQUE_NAME,REGION_NAME,CONNECT_STRING,VERSION,RAC_TYPE,SHARDGROUP,DG_BROKER_ID," +
            "SHARDSPACE,DB_UP,IS_PRIMARY,DB_HOST,ORACLE_HOME,STATUS FROM GSMADMIN_INTERNAL.SHA_DATABASES";
    public static final String DATABASE_COUNT_QUERY = "SELECT COUNT(*) FROM  GSMADMIN_INTERNAL.SHA_DATABASES";

    public static final String REPLICATION_TYPE_QUERY = "SELECT REPLICATION_TYPE FROM GSMADMIN_INTERNAL.CLOUD";
    public static final String SHARDING_METHOD_QUERY = "SELECT SHARDING_TYPE FROM GSMADMIN_INTERNAL.CLOUD";

    /**
     * Ends with an open quote: callers append a database name and then a closing quote to finish
     * the WHERE clause.
     */
    public static final String REPCONF_DB_QUERY = "SELECT OGG_HOME,GGSYS.REPCONF_DB.VERSION FROM GGSYS.REPCONF_DB," +
            "GSMADMIN_INTERNAL.DATABASE WHERE GGSYS.REPCONF_DB.DATABASE_NUM=GSMADMIN_INTERNAL.DATABASE.DATABASE_NUM AND GSMADMIN_INTERNAL.DATABASE.NAME='";
}
