/*
 * Collects validation results in insertion order in a list created once per instance. The getter
 * returns that same list, so changes made by callers show here.
 */
package com.oracle.glcm.patch.auto.db.framework.validation;

import java.util.ArrayList;
import java.util.List;

public class MultipleValidationResult {

	private final List<ValidationResult> validationResultList;

	public MultipleValidationResult() {
		validationResultList = new ArrayList<ValidationResult>();
	}

	public void addValidationResult(ValidationResult validationResult) {
		this.validationResultList.add(validationResult);
	}

	public List<ValidationResult> getValidationResultList(){
		return this.validationResultList;
	}
	public boolean isEmpty() {
		return this.validationResultList.isEmpty();
	}
}
