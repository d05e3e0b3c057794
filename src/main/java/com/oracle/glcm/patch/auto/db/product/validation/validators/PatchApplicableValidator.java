/*
 * For apply operations, checks each patch's supported platform IDs against the platform ID of
 * every Oracle home in the system instance. Patches with no platform list, or whose first listed
 * ID is in the generic set, are skipped. For the rest, the first home whose non-null platform ID
 * is missing from the patch's list produces a FAILED result carrying that home, and validation
 * returns at once. Otherwise, and for any operation that is not an apply, the result is SUCCESS.
 * IDs are compared as strings and decoded to integers only to look up descriptions for the
 * message.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.data.ValidPlatforms;

import dbmodel.SystemInstance;
import dbmodel.common.OracleHome;
import dbmodel.patchmodel.GenericPatch;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchApplicableValidator implements IValidator
{
  Logger logger = Logger.getLogger(PatchApplicableValidator.class.getName());
  //platform IDs of patches that can be applied on any platform
  static List<String> genericPlatformIDList = new ArrayList<String>();  
  /**
   * Runs once when the class loads; the list is static, so all instances share it.
   */
  static
  {
    genericPlatformIDList.add("0");
    genericPlatformIDList.add("289");
    genericPlatformIDList.add("2000");
  }

  /**
   * validation will fail on the first failed prereq
   */
  @Override
  public MultipleValidationResult validate(ValidationParam params)
  {
    OPatchAutoCommand operation = (OPatchAutoCommand) params.get(ValidationParamKey.OPERATION.ordinal());
    MultipleValidationResult multipleValidationResult = new MultipleValidationResult();

    // Non-apply operations skip every check and fall through to SUCCESS.
    if (operation.isApply())
    {
      PatchPackagesBag patchPackageBag = (PatchPackagesBag) params.get(ValidationParamKey.PATCHPACKAGESBAG.ordinal());
      SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());

      //supported platform check
      //It could have more than one patches
      List<GenericPatch> patches = patchPackageBag.getAllPatches();
      for (GenericPatch patch : patches)
      {
        if (null == patch.getSupportedPlatforms() || patch.getSupportedPlatforms().isEmpty())
        {
          //empty supported platform, we will allow the patch to be applied
          logger.log(Level.WARNING, "The patch " + patch.getPatchID() + "doesn't have supported platforms set.");
          continue;
        }
        else
        {
          // Only the first listed ID is tested: ["289","46"] counts as generic, ["46","289"] does
          // not.
          if (genericPlatformIDList.contains(patch.getSupportedPlatforms().get(0)))
          {
            logger.log(Level.INFO, "The patch " + patch.getPatchID() + "can be applied on any platform.");
            continue;
          }

          String message = null;
          // Home list is fetched again for each patch that needs the check.
          List<OracleHome> ohs = systemInst.getTargetsOfType(OracleHome.class);
          for(OracleHome oh : ohs)
          {

            String platform = oh.getARUId();
            // Homes with no platform ID are skipped; matching is exact string equality, so both
            // sides must write an ID the same way.
            if (null != platform && !patch.getSupportedPlatforms().contains(platform))
            {
              // Integer.decode also accepts "0x"/"#" hex and leading-zero octal, and throws
              // NumberFormatException on non-numeric text.
              Integer platformId = Integer.decode(platform);
              // The description list is concatenated through its toString, so it appears as
              // "[descA, descB]".
              message = "The oracle home " + oh.getPath() + " has a platform "
                  + ValidPlatforms.getDescription(platformId)
                  + " that is not one of the "
                  + "supported platform for the given patch: "
                  + getDescription(patch.getSupportedPlatforms());
              logger.log(Level.INFO, message);
              Reporting.report(message);
              multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.INVALID_PLATFORM, oh));
              return multipleValidationResult;
            }
          }
        }
      }
    }
    multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
    return multipleValidationResult;

  }

  /**
   * Maps platform IDs to their descriptions.
   */
  private List<String> getDescription(List<String> platformIds)
  {
    List<String> platforms = new ArrayList<String>();
    for (String platform : platformIds)
    {
      platforms.add(ValidPlatforms.getDescription(Integer.decode(platform)));
    }
    return platforms;
  }

}
