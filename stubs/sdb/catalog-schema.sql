-- Stand-in for the sharded-database (GDS/GSM) catalog's objects that the plug-in queries
-- (product/driver/jdbc/constant/JDBCStringResources.java), as H2 tables in Oracle mode.
-- In a real catalog SHA_DATABASES is a view; here it is a table filled directly.
CREATE SCHEMA IF NOT EXISTS GSMADMIN_INTERNAL;
CREATE SCHEMA IF NOT EXISTS GGSYS;

-- One row. REPLICATION_TYPE: 1 = GoldenGate, anything else = Data Guard.
-- SHARDING_TYPE: 1 = system-managed, 2 = user-defined, 3 = composite.
CREATE TABLE GSMADMIN_INTERNAL.CLOUD (
  REPLICATION_TYPE NUMBER NOT NULL,
  SHARDING_TYPE NUMBER NOT NULL
);

-- The catalog's databases; the GoldenGate query joins them to GGSYS.REPCONF_DB by DATABASE_NUM.
CREATE TABLE GSMADMIN_INTERNAL.DATABASE (
  DATABASE_NUM NUMBER PRIMARY KEY,
  NAME VARCHAR2(30) NOT NULL UNIQUE
);

-- One row per shard (primary or standby).
-- RAC_TYPE: NON_RAC, SIHA, ADMIN_RAC or POLICY_RAC. IS_PRIMARY and DB_UP: Y or N.
-- DG_BROKER_ID: the Data Guard set number a primary shares with its standbys.
-- VERSION: the database version, -1 when unknown. STATUS: GSM_SET_UP or REPLICATON_CONFIGURED.
CREATE TABLE GSMADMIN_INTERNAL.SHA_DATABASES (
  DB_UNIQUE_NAME VARCHAR2(30) PRIMARY KEY,
  REGION_NAME VARCHAR2(30),
  CONNECT_STRING VARCHAR2(512),
  VERSION VARCHAR2(30),
  RAC_TYPE VARCHAR2(30),
  SHARDGROUP VARCHAR2(30),
  DG_BROKER_ID NUMBER,
  SHARDSPACE VARCHAR2(30),
  DB_UP VARCHAR2(1),
  IS_PRIMARY VARCHAR2(1),
  DB_HOST VARCHAR2(256),
  ORACLE_HOME VARCHAR2(4000),
  STATUS VARCHAR2(30)
);

-- GoldenGate home and version of a database (read only when REPLICATION_TYPE is 1).
CREATE TABLE GGSYS.REPCONF_DB (
  DATABASE_NUM NUMBER NOT NULL,
  OGG_HOME VARCHAR2(4000),
  VERSION VARCHAR2(30)
);
