/*
 * Contract for a failure cause that supplies an integer error code.
 */
package com.oracle.glcm.patch.auto.db.framework.validation;

public interface ValidationFailureReason {
	public int getErrorCode();
}
