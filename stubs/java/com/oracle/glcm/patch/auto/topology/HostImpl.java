/*
 * Stand-in for opatchauto's com.oracle.glcm.patch.auto.topology.HostImpl: a host by name with its homes and the
 * credential opatchauto uses there (not serialized). A host is remote unless its name is this machine's name
 * (short names compared, case ignored) or localhost.
 */
package com.oracle.glcm.patch.auto.topology;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class HostImpl implements Host, Serializable {

  private static final long serialVersionUID = 1L;

  private String host;
  private final Set<Home> homes = new LinkedHashSet<Home>();
  private transient Credential credential;
  private String patchLocation;

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public Set<Home> getHomes() {
    return homes;
  }

  public void addHome(HomeImpl home) {
    homes.add(home);
  }

  public boolean isRemote() throws OPatchAutoException {
    String name = shortName(host);
    return !name.equalsIgnoreCase("localhost") && !name.equalsIgnoreCase(shortName(OPatchAutoHelper.getOPatchAutoHost()));
  }

  public Credential getCredential() {
    return credential;
  }

  public void setCredential(Credential credential) {
    this.credential = credential;
  }

  /** The user of the credential, else the user this process runs as. */
  public String getUsername() {
    return credential != null ? credential.getUsername() : System.getProperty("user.name");
  }

  public byte[] getPassword() {
    return credential != null ? OPatchAutoHelper.toBytes(credential.getPassword()) : null;
  }

  /** Where the patch is on this host, when it differs from the local patch location. */
  public String getPatchLocation() {
    return patchLocation;
  }

  public void setPatchLocation(String patchLocation) {
    this.patchLocation = patchLocation;
  }

  public String toString() {
    return host;
  }

  private static String shortName(String name) {
    int dot = name.indexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }
}
