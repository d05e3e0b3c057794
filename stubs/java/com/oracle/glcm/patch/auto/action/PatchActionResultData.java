/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.action.PatchActionResultData: data an action hands back with its result. */
package com.oracle.glcm.patch.auto.action;

import java.io.Serializable;

public interface PatchActionResultData extends Serializable {
}
