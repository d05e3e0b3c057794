/*
 * Checks that each Oracle home path given to the validator exists on disk and is absolute, and
 * folds the outcome into a single validation result. validate reads the home list and an option
 * flag from the parameter map, runs isOHPathOK on each path, and gathers the failing paths into a
 * space-separated string. isOHPathOK leaves the reason for a failure in the errorDetails field,
 * which validate logs right after each false return. A FAILED result needs both a failing path and
 * the option flag set to true.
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

//Oracle Home Path validation
public class OracleHomePathValidation  implements IValidator
{
  private Logger logger = Logger.getLogger(OracleHomePathValidation.class.getName());
  /**
   * Overwritten by each failing check and not reset on success, so it only describes the path
   * whose check just returned false.
   */
  private StringBuilder errorDetails;

  @Override
  public MultipleValidationResult validate(ValidationParam params)
  {
    logger.log(Level.FINE,"Invoking oracle home validation to check whether supplied oracle home is valid or not.");
    List<String> oracleHomes = (List<String>) params.get(ValidationParamKey.ORACLE_HOMES.ordinal());
    // Cast and unboxed, so this entry must hold a Boolean.
    boolean ohOptionEnabled = (Boolean) params.get(ValidationParamKey.HOME_KEY_OPTION.ordinal());
    MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
    List<String> invalidHomes = new ArrayList<>();
    StringBuilder ohList = new StringBuilder();
    for(String oh : oracleHomes)
    {
      boolean isOhPathOk = isOHPathOK(oh);
      if (!isOhPathOk)
      {
        invalidHomes.add(oh);
        // Each invalid path gets one trailing space, e.g. "/u01/x db " for two bad paths; the
        // result payload is trimmed, the reported message is not.
        ohList.append(oh + " ");
        logger.log(Level.INFO,errorDetails.toString());
      }
    }
    // With the flag false, invalid paths are logged but the result is still SUCCESS.
    if (!invalidHomes.isEmpty() && ohOptionEnabled)
    {
      String message = BundleUtils.getMessage(OracleHomePathValidation.class, "INVALID_ORACLE_HOME",ohList.toString());
      Reporting.report(message);
      multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.WRONG_OH_ARGUMENT, ohList.toString().trim()));
    }
    else
    {
      multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
    }
    return multipleValidationResult;
  }

  private boolean isOHPathOK(String path)
  {
    boolean isOHPathOk = true;
    File fp = new File(path);
    // Existence is checked before absoluteness, so a missing relative path gets the "cannot find"
    // text rather than the relative-path one.
    if (!fp.exists())
    {
      errorDetails = new StringBuilder("OPatch cannot find ORACLE_HOME (\"");
      errorDetails.append(path);
      errorDetails.append("\")");
      isOHPathOk = false;
    }
    else
    {
      StringBuffer buff = new StringBuffer("User path: ");
      buff.append(path);
      buff.append("\n Absolute path detected: ");
      buff.append(fp.getAbsolutePath());
      logger.fine(buff.toString());

      // A relative path such as "dbhome" that resolves against the working directory passes
      // exists() but fails here.
      if (!fp.isAbsolute())
      {
        errorDetails = new StringBuilder("\nOracle Home Path specified is relative path.");
        errorDetails.append("\nOPatch cannot work with relative Oracle Home Paths, please specify the absolute path to Oracle Home.");
        isOHPathOk = false;
      }
      else
      {
        logger.fine("Prereq isOHPathOK passed");
      }
    }
    return isOHPathOk;
  }

}
