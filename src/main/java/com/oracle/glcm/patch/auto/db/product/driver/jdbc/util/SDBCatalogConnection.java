/*
 * Reads sharded database configuration from a shard catalog database over the Oracle thin JDBC
 * driver. connectToCatalogDB opens the connection with the credentials given to the constructor,
 * logging in as sysdba. Each query method runs its SQL through prepareAndExecuteQuery, which keeps
 * the statement in a shared field that the caller later closes through closeStatement.
 * getReplicationType opens its own connection. getAllShardDBDetails, getShardViewDesc and
 * getShardingType need a connection that is already open. getAllShardDBDetails also closes the
 * connection when it finishes, so any later query must connect again first.
 */
package com.oracle.glcm.patch.auto.db.product.driver.jdbc.util;

import static com.oracle.glcm.patch.auto.db.product.driver.jdbc.constant.JDBCStringResources.DATABASE_COUNT_QUERY;
import static com.oracle.glcm.patch.auto.db.product.driver.jdbc.constant.JDBCStringResources.DATABASE_VIEW_QUERY;
import static com.oracle.glcm.patch.auto.db.product.driver.jdbc.constant.JDBCStringResources.JDBC_ORACLE_THIN;
import static com.oracle.glcm.patch.auto.db.product.driver.jdbc.constant.JDBCStringResources.REPCONF_DB_QUERY;
import static com.oracle.glcm.patch.auto.db.product.driver.jdbc.constant.JDBCStringResources.REPLICATION_TYPE_QUERY;
import static com.oracle.glcm.patch.auto.db.product.driver.jdbc.constant.JDBCStringResources.SHARDING_METHOD_QUERY;

import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;

import dbmodel.db_crs.Region;
import dbmodel.db_crs.ShardProperty;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class SDBCatalogConnection {
    Logger logger = Logger.getLogger(SDBCatalogConnection.class.getName());

    /**
     * Shared by every query method; it stays null until connectToCatalogDB succeeds.
     */
    private Connection connectionDB = null;
    /**
     * Holds the statement of the most recent query; each call to prepareAndExecuteQuery replaces
     * it.
     */
    private Statement statement = null;
    private String host = null;
    private String port = null;
    private String sid = null;
    private String userID = null;
    private String password = null;

    public SDBCatalogConnection(String host, String port, String sid, String userID, String password) {
        this.host = host;
        this.port = port;
        this.sid = sid;
        this.userID = userID;
        this.password = password;
    }

    /**
     * Establishes connection to the DB
     *
     * @throws SQLException if the connection cannot be established to the DB.
     */
    public void connectToCatalogDB() throws SQLException {
        // Example: host "h", port "1521" and sid "cat" give "h:1521/cat", and the thin prefix
        // turns that into the full JDBC URL.
        String connPrimaryString = host + ":" + port + ("/") + sid;
        logger.info("Connection string ; " + connPrimaryString);
        // The sysdba role is passed as part of the user name string given to DriverManager.
        String loginID = userID + " as sysdba";
        try {
            connectionDB = DriverManager.getConnection(JDBC_ORACLE_THIN + connPrimaryString, loginID, password);
            connectionDB.setAutoCommit(false);
        } catch (SQLException e) {
            // If getConnection throws, the field still holds any earlier connection, and that is
            // what gets closed; if setAutoCommit throws, the new connection is closed.
            closeConnection();
            throw new SQLException("Failed to connect to catalog database " + sid + " \n", e);
        }
        logger.info("Connection established with db '" + sid + "' on host '" + host + "' on port '" + port + "'");
    }

    /**
     * Closes the DB connection
     *
     * @throws SQLException
     */
    public void closeConnection() throws SQLException {
        // The field is not reset after closing; closing a JDBC connection that is already closed
        // has no effect.
        if (null != connectionDB) {
            logger.fine("Closing connection");
            connectionDB.close();
        }
        logger.fine("Closed the connection");
    }

    /**
     * Close the SQL statement
     *
     * @throws SQLException
     */
    private void closeStatement() throws SQLException {
        if (null != statement) {
            logger.fine("Closing statement.");
            statement.close();
        }
        logger.fine("Closed the statement.");
    }

    /**
     * Close the result set.
     *
     * @param rset the result set to be closed.
     * @throws SQLException if the result set cannot be closed.
     */
    private void closeResultSet(ResultSet rset) throws SQLException {
        if (rset != null) {
            logger.fine("Closing resultset");
            rset.close();
        }
        logger.fine("Closed the resultset");
    }

    /**
     * Method to fetch Db_crs information.
     *
     * @param isOgg Boolean value to check for presence of Golden Gate
     * @return List of ShardProperty
     * @throws SQLException
     */
    public List<ShardProperty> getAllShardDBDetails(boolean isOgg) throws SQLException {
        // Stays empty when the view returns no rows.
        List<ShardProperty> shardPropList = new ArrayList<ShardProperty>();

        // Needs an open connection; this method does not connect by itself.
        ResultSet rs = prepareAndExecuteQuery(DATABASE_VIEW_QUERY);
        try {
            while (rs.next()) {
                ShardProperty shardProperty = new ShardProperty();

                shardProperty.setShardName(rs.getString("DB_UNIQUE_NAME"));
                logger.info("DB_UNIQUE_NAME : " + rs.getString("DB_UNIQUE_NAME"));

                Region region = new Region();
                region.setRegionName(rs.getString("REGION_NAME"));
                logger.info("REGION_NAME : " + rs.getString("REGION_NAME"));
                shardProperty.setRegion(region);

                shardProperty.setConnectString(rs.getString("CONNECT_STRING"));
                logger.info("CONNECT_STRING : " + rs.getString("CONNECT_STRING"));
                shardProperty.setShardVersion(rs.getString("VERSION"));
                logger.info("VERSION : " + rs.getString("VERSION"));
                shardProperty.setDbType(rs.getString("RAC_TYPE"));
                logger.info("RAC_TYPE : " + rs.getString("RAC_TYPE"));
                shardProperty.setShardGroupName(rs.getString("SHARDGROUP"));
                logger.info("SHARDGROUP : " + rs.getString("SHARDGROUP"));
                // The broker id becomes the drset number that DataGuardDriver uses to pair
                // primaries with standbys; a SQL NULL reads as 0 through getInt.
                shardProperty.setDrsetNumber(rs.getInt("DG_BROKER_ID"));
                logger.info("DG_BROKER_ID : " + rs.getString("DG_BROKER_ID"));
                shardProperty.setShardSpaceName(rs.getString("SHARDSPACE"));
                logger.info("SHARDSPACE : " + rs.getString("SHARDSPACE"));
                shardProperty.setIsDatabaseUp(rs.getString("DB_UP"));
                logger.info("DB_UP : " + rs.getString("DB_UP"));
                shardProperty.setIsPrimary(rs.getString("IS_PRIMARY"));
                logger.info("IS_PRIMARY : " + rs.getString("IS_PRIMARY"));
                shardProperty.setShardHost(rs.getString("DB_HOST"));
                logger.info("DB_HOST : " + rs.getString("DB_HOST"));
                shardProperty.setOraceHomePath(PatchActionUtil.rectifyPath(rs.getString("ORACLE_HOME")));
                logger.info("ORACLE_HOME : " + PatchActionUtil.rectifyPath(rs.getString("ORACLE_HOME")));
                shardProperty.setStatus(rs.getString("STATUS"));
                logger.info("STATUS : " + rs.getString("STATUS"));

                if (isOgg) {
                    // Runs a second query on the same connection for each shard row, appending the
                    // unique name between quotes; this replaces the shared statement field.
                    ResultSet rs1 = prepareAndExecuteQuery(REPCONF_DB_QUERY + rs.getString("DB_UNIQUE_NAME") + "'");
                    try {
                        // If several rows match, the last one wins; if none match, the GoldenGate
                        // fields stay unset.
                        while (rs1.next()) {
                            shardProperty.setGoldenGateHome(PatchActionUtil.rectifyPath(rs1.getString("OGG_HOME")));
                            logger.info("OGG_HOME : " + PatchActionUtil.rectifyPath(rs1.getString("OGG_HOME")));
                            shardProperty.setGoldenGateVersion(rs1.getString("VERSION"));
                            logger.info("OGG VERSION : " + rs1.getString("VERSION"));
                        }
                    } catch (Exception e) {
                        // Catches any exception, including runtime ones, and rethrows it as an
                        // SQLException.
                        throw new SQLException("Unable to set ogg home details : ", e);
                    } finally {
                        closeResultSet(rs1);
                    }
                }
                logger.info("\n\n");
                shardPropList.add(shardProperty);
            }
        } catch (Exception e) {
            // This outer catch also catches the SQLException thrown by the inner block, so a
            // GoldenGate failure arrives wrapped twice.
            throw new SQLException("Unable to set shard properties : ", e);
        } finally {
            closeResultSet(rs);
            closeStatement();
            // The connection is closed even on success, so a later query needs connectToCatalogDB
            // again.
            closeConnection();
        }
        return shardPropList;
    }

    /**
     * @return the number of rows in view
     */
    public int getShardViewDesc() throws SQLException {
        // Unlike getAllShardDBDetails, this leaves the connection open for further queries.
        ResultSet rs = prepareAndExecuteQuery(DATABASE_COUNT_QUERY);
        int noOfRows = 0;
        try {
            // COUNT(*) returns a single row, so the loop runs once; noOfRows stays 0 if no row
            // comes back.
            while (rs.next()) {
                noOfRows = rs.getInt(1);
                logger.info("No of entries in sharded db view : " + noOfRows);
            }
        } catch (Exception e) {
            throw new SQLException("Unable to get the count of rows from the view GSMADMIN_INTERNAL.SHA_DATABASES : ", e);
        } finally {
            closeResultSet(rs);
            closeStatement();
        }
        return noOfRows;
    }

    /**
     * @return the replication type stored in GSMADMIN_INTERNAL.CLOUD
     * @throws SQLException
     */
    public int getReplicationType() throws SQLException {
        // Opens a new connection on every call and leaves it open on return, so getShardingType
        // can follow directly.
        connectToCatalogDB();
        ResultSet rs = prepareAndExecuteQuery(REPLICATION_TYPE_QUERY);
        int replicationType = 0;
        try {
            while (rs.next()) {
                // With several rows the last value wins; an empty table returns 0.
                replicationType = rs.getInt("REPLICATION_TYPE");
                logger.info("Replication type is : " + replicationType);
            }
        } catch (Exception e) {
            throw new SQLException("Unable to get the replication type from GSMADMIN_INTERNAL.CLOUD ", e);
        } finally {
            closeResultSet(rs);
            closeStatement();
        }
        return replicationType;
    }

    /**
     * @return the sharding type stored in GSMADMIN_INTERNAL.CLOUD
     * @throws SQLException
     */
    public int getShardingType() throws SQLException {
        // Needs an open connection, for example one left open by getReplicationType.
        ResultSet rs = prepareAndExecuteQuery(SHARDING_METHOD_QUERY);
        int shardingType = 0;
        try {
            while (rs.next()) {
                shardingType = rs.getInt("SHARDING_TYPE");
                logger.info("Sharding type is : " + shardingType);
            }
        } catch (Exception e) {
            throw new SQLException("Unable to get the sharding type from GSMADMIN_INTERNAL.CLOUD ", e);
        } finally {
            closeResultSet(rs);
            closeStatement();
        }
        return shardingType;
    }

    /**
     * @param query the query to be excuted.
     * @return <code>ResultSet<code> the resultset generated from the queryexecution.
     * @throws SQLException if the query cannot be executed.
     */
    private ResultSet prepareAndExecuteQuery(String query) throws SQLException {

        try {
            // The result set can be scrolled and uses updatable concurrency.
            statement = connectionDB.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        } catch (SQLException e) {
            // If createStatement failed, the field still holds the previous statement, and that
            // statement is closed here.
            closeStatement();
            throw new SQLException("Unable to create statement : ", e);
        }

        ResultSet rset = null;

        logger.finer("Executing database query : " + query);
        try {
            rset = statement.executeQuery(query);
        } catch (SQLException e) {
            // rset is still null at this point, so only the statement is actually closed.
            closeResultSet(rset);
            closeStatement();
            throw new SQLException("Unable to execute query : " + query + " : \n", e);
        }
        // The caller must close both this result set and the shared statement.
        return rset;
    }
}
