/* Stand-in for Oracle PKI's oracle.security.pki.OracleSecretStoreException: a secret store cannot be opened or has no
   credential for the asked alias. */
package oracle.security.pki;

public class OracleSecretStoreException extends Exception {

  private static final long serialVersionUID = 1L;

  public OracleSecretStoreException(String message) {
    super(message);
  }
}
