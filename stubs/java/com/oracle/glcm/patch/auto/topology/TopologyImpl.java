/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.topology.TopologyImpl: the hosts added, and the homes of those hosts. */
package com.oracle.glcm.patch.auto.topology;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class TopologyImpl implements Topology, Serializable {

  private static final long serialVersionUID = 1L;

  private final Set<Host> hosts = new LinkedHashSet<Host>();

  public void addHost(Host host) {
    hosts.add(host);
  }

  public Set<Host> getHosts() {
    return hosts;
  }

  public Set<Home> getHomes() {
    Set<Home> homes = new LinkedHashSet<Home>();
    for (Host host : hosts) {
      homes.addAll(host.getHomes());
    }
    return homes;
  }

  public String toString() {
    return "Topology " + hosts;
  }
}
