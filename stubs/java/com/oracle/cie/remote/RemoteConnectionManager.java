/* Stand-in for Oracle CIE's com.oracle.cie.remote.RemoteConnectionManager: hands out a connection handler per host (every host is this machine). */
package com.oracle.cie.remote;

import com.oracle.glcm.patch.auto.topology.Host;

public class RemoteConnectionManager {

  private static final RemoteConnectionManager manager = new RemoteConnectionManager();

  public static RemoteConnectionManager getRemoteConnectionManager() {
    return manager;
  }

  public RemoteConnectionHandler getRemoteConnectionHandler(Host host) throws RemoteConnectionException {
    if (host == null || host.getHost() == null || host.getHost().trim().length() == 0) {
      throw new RemoteConnectionException("No host name given for the remote connection.");
    }
    return new RemoteConnectionHandler(host);
  }
}
