/* Stand-in for Oracle PKI's oracle.security.pki.OracleSecretStore: the credentials of an opened OracleWallet, looked up
   by connect-string namespace and alias (the plug-in asks namespace "oracle", alias "<short host>:ssh"). */
package oracle.security.pki;

import java.util.Map;

public class OracleSecretStore {

  private final Map<String, String> secrets;

  OracleSecretStore(Map<String, String> secrets) {
    this.secrets = secrets;
  }

  public char[] getUsernameCredential(String connectStrNamespace, String alias) throws OracleSecretStoreException {
    return lookup(connectStrNamespace, alias, "username");
  }

  public char[] getPasswordCredential(String connectStrNamespace, String alias) throws OracleSecretStoreException {
    return lookup(connectStrNamespace, alias, "password");
  }

  private char[] lookup(String namespace, String alias, String kind) throws OracleSecretStoreException {
    String value = secrets.get(namespace + "/" + alias + "/" + kind);
    if (value == null) {
      throw new OracleSecretStoreException("No " + kind + " credential for " + alias + " in namespace " + namespace
          + " in the wallet.");
    }
    return value.toCharArray();
  }
}
