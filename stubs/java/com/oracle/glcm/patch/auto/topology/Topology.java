/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.topology.Topology: the hosts to patch and their homes. */
package com.oracle.glcm.patch.auto.topology;

import java.util.Set;

public interface Topology {

  Set<Host> getHosts();

  Set<Home> getHomes();
}
