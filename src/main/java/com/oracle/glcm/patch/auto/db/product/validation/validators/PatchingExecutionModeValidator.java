/*
 * Fails when any patch in the bag is marked non-rolling but the non-rolling option was not given.
 * validate scans the bag for the first patch whose rolling flag is explicitly false, then reads
 * the option as a string. A missing bag, no non-rolling patch, or an enabled option each lead to
 * SUCCESS; the failure carries no payload and is not reported, only returned.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.PatchPackage;

import java.util.List;
import java.util.logging.Logger;

/**
 * Validator for verifying patching execution mode
 */
public class PatchingExecutionModeValidator implements IValidator
{
  /**
   * Logger
   */
  private Logger _logger = Logger.getLogger(PatchingExecutionModeValidator.class.getName());

  @Override
  public MultipleValidationResult validate(ValidationParam params)
  {
    MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
    PatchPackagesBag patchPackageBag = (PatchPackagesBag) params.get(ValidationParamKey.PATCHPACKAGESBAG.ordinal());
    if (patchPackageBag != null)
    {
      List<GenericPatch> patchList = patchPackageBag.getAllPatches();
      boolean isNonRollingPatch = false;
      for (PatchPackage patch : patchList)
      {
        // A null rolling flag counts as rolling, so only an explicit false marks the patch
        // non-rolling.
        boolean isNonRolling = ((patch.getRollingPatch() != null && !patch.getRollingPatch()) ? true : false);
        if (isNonRolling)
        {
          isNonRollingPatch = true;
          _logger.fine("Patch execution mode non-rolling for patch ID:" + patch.getPatchID());
          // One non-rolling patch is enough, so the scan stops here.
          break;
        }
      }
      // The option is read only when a non-rolling patch exists; Boolean.parseBoolean is true only
      // for "true" in any case, so null or other text means not set.
      boolean isInvalidExecutionMode = (isNonRollingPatch &&
          !Boolean.parseBoolean((String) params.get(ValidationParamKey.NONROLLING_OPTION.ordinal())));
      if (isInvalidExecutionMode)
      {
        multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.INVALID_EXECUTION_MODE_FOR_PATCH, null));
        return multipleValidationResult;
      }
    }
    _logger.fine("Patch execution mode validation is successful");
    multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
    return multipleValidationResult;
  }
}
