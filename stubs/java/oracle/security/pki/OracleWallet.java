/* Stand-in for Oracle PKI's oracle.security.pki.OracleWallet: opens the wallet folder given with -wallet. Instead of
   ewallet.p12/cwallet.sso the stand-in wallet keeps its credentials in the plain file <wallet>/secrets.properties:
   one "<namespace>/<alias>/username=<user>" and one "<namespace>/<alias>/password=<password>" line per credential,
   e.g. "oracle/node1:ssh/username=oracle" (the key is split from the value at the first '='; no escapes; blank lines
   and lines starting with # are ignored). Like an auto-login wallet it opens without a password; a given password is
   not checked. */
package oracle.security.pki;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class OracleWallet {

  public static final String SECRETS_FILE = "secrets.properties";

  private Map<String, String> secrets;

  public void open(String walletDir, char[] password) throws IOException {
    File dir = new File(walletDir);
    if (!dir.isDirectory()) {
      throw new IOException("Wallet location " + walletDir + " is not a directory.");
    }
    File file = new File(dir, SECRETS_FILE);
    Map<String, String> entries = new HashMap<String, String>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        String trimmed = line.trim();
        int eq = trimmed.indexOf('=');
        if (trimmed.length() == 0 || trimmed.startsWith("#") || eq <= 0) {
          continue;
        }
        entries.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
      }
    } finally {
      reader.close();
    }
    secrets = entries;
  }

  public OracleSecretStore getSecretStore() throws OracleSecretStoreException {
    if (secrets == null) {
      throw new OracleSecretStoreException("The wallet is not open.");
    }
    return new OracleSecretStore(secrets);
  }
}
