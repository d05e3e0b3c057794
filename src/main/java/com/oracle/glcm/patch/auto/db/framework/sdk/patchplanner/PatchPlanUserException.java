/*
 * Exception reported to the user, whose message PatchPlanBundle.getMessageNE builds from this
 * class, a key and parameters, e.g. FILE_PROPERTY_DNE with a property name and path; the second
 * constructor also keeps a cause.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;
import com.oracle.glcm.patch.auto.db.framework.sdk.resource.PatchPlanBundle;

public class PatchPlanUserException extends PatchPlanException {
	public PatchPlanUserException(String key, Object... params) {
		super(PatchPlanBundle.getMessageNE(PatchPlanUserException.class, key, params));
	}
	
	public PatchPlanUserException(Throwable cause, String key, Object... params) {
		super(PatchPlanBundle.getMessageNE(PatchPlanUserException.class, key, params), cause);
	}
}
