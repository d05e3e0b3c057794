/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.session.PatchInfo: the patch of a session (id, location, base folder). */
package com.oracle.glcm.patch.auto.session;

public interface PatchInfo {

  String getPatchId();

  String getPatchLocation();

  String getPatchBaseDirectory();
}
