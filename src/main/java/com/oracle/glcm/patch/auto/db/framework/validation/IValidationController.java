/*
 * Contract for running validations with one parameter set and returning their results as a list.
 */
package com.oracle.glcm.patch.auto.db.framework.validation;

import java.util.List;

public interface IValidationController {
	public List<ValidationResult> invoke(ValidationParam validationParams);
}
