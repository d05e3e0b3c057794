/*
 * Accepts the patch only when SessionPatches classifies the patch location as a system patch;
 * every other type yields a FAILED result whose payload is the location. The outcome is logged at
 * INFO either way, and on failure the bundle message is also reported.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.db.framework.validation.BundleUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatchauto.core.binary.SessionPatches;

//Accepts only system patches
public class PatchTypeValidation implements IValidator
{
  Logger logger = Logger.getLogger(PatchTypeValidation.class.getName());

  @Override
  public MultipleValidationResult validate(ValidationParam params)
  {
    logger.log(Level.FINE, "Checking for patch type");
    String patchLocation = (String) params.get(ValidationParamKey.PATCH_LOC.ordinal());
    SessionPatches.PatchType patchType = SessionPatches.getPatchType(patchLocation);
    MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
    String message = null;
    // The constant is on the left, so a null patchType takes the failure branch without an
    // exception.
    if (SessionPatches.PatchType.SYSTEM_PATCH.equals(patchType))
    {
      multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
      message = "Incoming patch is System Patch.";
    }
    else
    {
      multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.INVALID_PATCH_TYPE, patchLocation));
      // Only the bundle text goes to Reporting; the logged message adds this status line in front
      // of it.
      StringBuilder str = new StringBuilder("Patch Validation: FAILED\n");
      String report = BundleUtils.getMessage(PatchTypeValidation.class, "INVALID_PATCH_TYPE");
      Reporting.report(report);
      str.append(report);
      message = str.toString();
    }
    logger.log(Level.INFO, message);
    return multipleValidationResult;
  }

}
