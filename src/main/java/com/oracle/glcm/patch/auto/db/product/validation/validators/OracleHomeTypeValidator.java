/*
 * Checks that the system instance holds Oracle home targets and that every home's type is one of
 * four accepted strings. validate takes the system instance from the parameter map, fails with no
 * payload when it has no homes, and otherwise walks the homes, stopping at the first with an
 * unaccepted type. That home is reported, logged and returned as the payload of a FAILED result.
 * getValidHomeType builds the accepted list anew on each call.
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

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OracleHomeTypeValidator implements IValidator
{
  Logger logger = Logger.getLogger(OracleHomeTypeValidator.class.getName());

  /**
   * validation will fail on the first failed prereq
   */
  @Override
  public MultipleValidationResult validate(ValidationParam params)
  {
    logger.log(Level.FINE, "Invoking rule to ensure all home type of Oracle Home is recognized by OPlan.");
    String message = null;
    List<String> validHomeType = getValidHomeType();
    SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
    // Filtering by OracleHome here is what makes the cast inside the loop below hold.
    List<? extends AbstractBaseTarget> homeList = systemInst.getTargetsOfType(OracleHome.class);
    MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
    // A null list and an empty list are handled alike.
    if (homeList == null || homeList.isEmpty())
    {
      logger.log(Level.INFO, "Oracle Home does not exist.");
      message = BundleUtils.getMessage(OracleHomeTypeValidator.class, "NO_HOMES_IN_SYSTEM_INSTANCE");
      Reporting.report(message);
      multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.NO_HOMES_IN_SYSTEM_INSTANCE, null));
    }
    else
    {
      for (AbstractBaseTarget abt : homeList)
      {
        OracleHome home = (OracleHome) abt;
        // Matching is exact and case-sensitive, so "CRS" fails; a null home type also fails since
        // the list holds no null.
        if (!validHomeType.contains(home.getHomeType()))
        {
          message = BundleUtils.getMessage(OracleHomeTypeValidator.class, "INVALID_HOMETYPE", home.getHomeType(), home.getDisplayName());
          Reporting.report(message);
          logger.log(Level.INFO, message);
          multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.INVALID_HOMETYPE, home));
          // Only the first unaccepted home is reported; any later ones are not examined.
          return multipleValidationResult;
        }
      }
      logger.log(Level.FINE, " All Oracle home Type is valid ");
      multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
    }
    return multipleValidationResult;
  }

  /**
   * Lowercase values; a new list is returned each time, so callers cannot change the accepted set.
   */
  private List<String> getValidHomeType()
  {
    List<String> validHomeType = new ArrayList<String>();
    validHomeType.add("crs");
    validHomeType.add("rac");
    validHomeType.add("siha");
    validHomeType.add("sidb");
    return validHomeType;
    
  }

}
