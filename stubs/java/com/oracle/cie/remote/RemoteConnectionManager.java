/* Stand-in for Oracle CIE's com.oracle.cie.remote.RemoteConnectionManager: hands out a connection handler per host (every host is this machine). */
package com.oracle.cie.remote;

import com.oracle.glcm.patch.auto.topology.Host;

public class RemoteConnectionManager {

  private static final RemoteConnectionManager manager = new RemoteConnectionManager();

  public static RemoteConnectionManager getRemoteConnectionManager() {
    return manager;
  }

  public RemoteConnectionHandler getRemoteConnectionHandler(Host host) throws RemoteConnectionException {
    return new RemoteConnectionHandler(host);
  }
}
