/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.action.PatchAction: a step the host runs on a patch target for a lifecycle goal. */
package com.oracle.glcm.patch.auto.action;

import com.oracle.glcm.patch.auto.session.PatchTarget;

public interface PatchAction {

  PatchActionResult execute(PatchTarget target);
}
