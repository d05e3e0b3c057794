/*
 * Callback contract through which remote runs report SUCCESS or FAILED, output text, host, home,
 * thread and an optional object.
 */
package com.oracle.glcm.patch.auto.db.utils.remote;

import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;

public interface IRemoteCommandResult {
    int SUCCESS=0;
    int FAILED=1;

    public void notifyResult(int resultState, String result, Host host, Home executedHome, Thread exectingThread, Object serializeObj);
}
