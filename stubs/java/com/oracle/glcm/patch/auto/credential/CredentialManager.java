/*
 * Stand-in for opatchauto's com.oracle.glcm.patch.auto.credential.CredentialManager: answers the user and password
 * stored for a host (alias "<short host>:ssh") or another key ("<name>:jdbc") in the wallet given with setWallet, read
 * through the wallet stand-in (oracle.security.pki, connect-string namespace "oracle"). Without a wallet no host has
 * a credential.
 */
package com.oracle.glcm.patch.auto.credential;

import com.oracle.glcm.patch.auto.OPatchAutoException;

import java.io.File;
import java.io.IOException;

import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

public class CredentialManager {

  private static final String NAMESPACE = "oracle";

  private File wallet;
  private char[] walletPassword;
  private OracleSecretStore secretStore;

  /** Opens the wallet folder (password null for an auto-login wallet). */
  public void setWallet(File wallet, char[] password) throws OPatchAutoException {
    try {
      OracleWallet oracleWallet = new OracleWallet();
      oracleWallet.open(wallet.getAbsolutePath(), password);
      this.secretStore = oracleWallet.getSecretStore();
    } catch (IOException | OracleSecretStoreException e) {
      throw new OPatchAutoException("68008", e, wallet.getPath());
    }
    this.wallet = wallet;
    this.walletPassword = password;
  }

  public File getWalletLocation() {
    return wallet;
  }

  /** The wallet password, to hand to a remote action. */
  public ValueHolder getValueHolder() throws OPatchAutoException {
    if (wallet == null) {
      throw new OPatchAutoException("68081");
    }
    return new ValueHolder(walletPassword);
  }

  /** The credential of host; null when no wallet was given. */
  public Credential getCredential(String host) throws OPatchAutoException {
    if (wallet == null) {
      return null;
    }
    return getCredentialByKey(getCredentialKey(shortName(host), "ssh"));
  }

  /** The wallet alias of name for a protocol ("ssh", "jdbc"): name:type. */
  public String getCredentialKey(String name, String type) throws OPatchAutoException {
    return name + ":" + type;
  }

  public Credential getCredentialByKey(String key) throws OPatchAutoException {
    if (wallet == null) {
      throw new OPatchAutoException("68081");
    }
    try {
      char[] user = secretStore.getUsernameCredential(NAMESPACE, key);
      char[] password = secretStore.getPasswordCredential(NAMESPACE, key);
      return new Credential(new String(user), password);
    } catch (OracleSecretStoreException e) {
      throw new OPatchAutoException("68010", e, key, wallet.getPath());
    }
  }

  private static String shortName(String host) {
    if (host == null) {
      return null;
    }
    int dot = host.indexOf('.');
    return dot > 0 ? host.substring(0, dot) : host;
  }
}
