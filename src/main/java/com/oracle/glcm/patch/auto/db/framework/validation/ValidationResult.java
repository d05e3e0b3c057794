/*
 * Immutable outcome of one validation: a SUCCESS or FAILED status, a failure reason and an untyped
 * payload. All three are final and set only by the constructor, which accepts any of them as null.
 */
package com.oracle.glcm.patch.auto.db.framework.validation;

public final class ValidationResult {
	public static enum ValidationStatus { SUCCESS, FAILED };

	private final ValidationStatus status;
	private final ValidationFailureReason failureReason;
	private final Object payload;

	public ValidationResult(ValidationStatus status, ValidationFailureReason failureReason, Object payload) {
		this.status = status;
		this.failureReason = failureReason;
		this.payload = payload;
	}

	public ValidationStatus getStatus() { return this.status; }

	public ValidationFailureReason getFailureReason() {
		return this.failureReason;
	}

	public Object getPayload() { return this.payload; }
}
