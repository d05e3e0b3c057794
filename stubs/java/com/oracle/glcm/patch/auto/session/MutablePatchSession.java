/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.session.MutablePatchSession: a session whose patch and credentials a remote action sets up. */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.CredentialManager;

public interface MutablePatchSession extends PatchSession {

  void setCredentialManager(CredentialManager credentialManager);

  void setPatchInfo(String patchLocation, String patchBaseDirectory, String patchId) throws OPatchAutoException;
}
