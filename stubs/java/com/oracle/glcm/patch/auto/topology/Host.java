/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.topology.Host: a machine of the topology, its homes and the user opatchauto acts as there. */
package com.oracle.glcm.patch.auto.topology;

import com.oracle.glcm.patch.auto.OPatchAutoException;

import java.util.Set;

public interface Host {

  String getHost();

  Set<Home> getHomes();

  boolean isRemote() throws OPatchAutoException;

  String getUsername();

  byte[] getPassword();
}
