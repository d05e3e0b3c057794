/* Stand-in for the Oracle JDBC thin driver oracle.jdbc.OracleDriver: it takes the "jdbc:oracle:thin:@host:port/sid"
   URLs of the sharded-database catalog and hands on to the embedded H2 file database <catalog dir>/<sid> (the file
   <sid>.mv.db, opened in Oracle mode, never created here). The catalog dir is the system property
   opatchauto.sdb.catalog.dir, else the environment variable OPATCHAUTO_SDB_CATALOG_DIR. The host must be this machine
   (a name or address of one of its interfaces); the port is not used. A trailing " as sysdba" of the user is dropped;
   user and password are checked by H2 against the catalog's own user. Registered through
   META-INF/services/java.sql.Driver and the static block, as JDBC drivers are. */
package oracle.jdbc;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

  public static final String CATALOG_DIR_PROPERTY = "opatchauto.sdb.catalog.dir";
  public static final String CATALOG_DIR_ENV = "OPATCHAUTO_SDB_CATALOG_DIR";
  private static final String THIN_PREFIX = "jdbc:oracle:thin:@";

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(THIN_PREFIX);
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    String address = url.substring(THIN_PREFIX.length());
    int slash = address.lastIndexOf('/');
    int colon = slash < 0 ? -1 : address.lastIndexOf(':', slash);
    if (colon <= 0 || slash == address.length() - 1) {
      throw new SQLException("Invalid connect string (host:port/sid expected): " + address);
    }
    String host = address.substring(0, colon);
    String sid = address.substring(slash + 1);
    checkThisMachine(host);

    String dir = System.getProperty(CATALOG_DIR_PROPERTY);
    if (dir == null || dir.trim().length() == 0) {
      dir = System.getenv(CATALOG_DIR_ENV);
    }
    if (dir == null || dir.trim().length() == 0) {
      throw new SQLException("No catalog folder: set -D" + CATALOG_DIR_PROPERTY + " or " + CATALOG_DIR_ENV);
    }
    Properties h2Info = new Properties();
    String user = info.getProperty("user", "");
    h2Info.setProperty("user", user.replaceFirst("(?i)\\s+as\\s+sysdba\\s*$", ""));
    h2Info.setProperty("password", info.getProperty("password", ""));
    String h2Url = "jdbc:h2:" + new File(dir, sid).getAbsolutePath() + ";IFEXISTS=TRUE;MODE=Oracle";
    return DriverManager.getConnection(h2Url, h2Info);
  }

  /** The catalog runs on this machine only: the host must resolve to a loopback address or one of its interfaces. */
  private static void checkThisMachine(String host) throws SQLException {
    try {
      InetAddress address = InetAddress.getByName(host);
      if (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null) {
        return;
      }
    } catch (UnknownHostException e) {
      throw new SQLException("Unknown host: " + host, "08006", e);
    } catch (SocketException e) {
      throw new SQLException("Cannot reach host: " + host, "08006", e);
    }
    throw new SQLException("Cannot reach host " + host + ": the catalog stand-in runs on this machine only", "08006");
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 19;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
