/* Stand-in for opatchauto's session tracking (reached through PatchSession): the session id and what each action did before (for resume). */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.lifecycle.Goal;

public interface PatchTracking {

  String getSessionId();

  /** The status the action had for the target and goal in this session, or null when it did not run. */
  PatchActionStatus getPreviousActionExecutionStatus(PatchAction action, PatchTarget target, Goal goal);
}
