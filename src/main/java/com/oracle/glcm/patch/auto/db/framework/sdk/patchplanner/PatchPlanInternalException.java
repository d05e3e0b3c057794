/*
 * Exception this package throws for errors it treats as internal, such as non-string properties or
 * failed reflective calls; every constructor passes its arguments straight to PatchPlanException.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;

public class PatchPlanInternalException extends PatchPlanException {
	public PatchPlanInternalException() {
		super();
	}

	public PatchPlanInternalException(String string) {
		super(string);
	}

	public PatchPlanInternalException(String string, Throwable throwable) {
		super(string, throwable);
	}

	public PatchPlanInternalException(Throwable throwable) {
		super(throwable);
	}
}
