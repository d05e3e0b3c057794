package com.oracle.glcm.patch.auto.db.framework.validation;

/**
 * One validation step; a single call may report several results.
 */
public interface IValidator {
	/**
	 * Performs the validation with the given parameters.
	 */
	public MultipleValidationResult validate(ValidationParam args);
}
