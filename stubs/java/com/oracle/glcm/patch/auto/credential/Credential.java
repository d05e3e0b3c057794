/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.credential.Credential: a user name and its password. */
package com.oracle.glcm.patch.auto.credential;

public class Credential {

  private final String username;
  private final char[] password;

  public Credential(String username, char[] password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public char[] getPassword() {
    return password;
  }
}
