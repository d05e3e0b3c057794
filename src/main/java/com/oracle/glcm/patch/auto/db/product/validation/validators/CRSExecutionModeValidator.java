/*
 * Fails validation when the system instance contains a shared Oracle home of type crs and the
 * non-rolling option is not set; succeeds otherwise. It walks the instance's entities, skips
 * everything that is not an Oracle home, and stops at the first home that breaks the rule, so at
 * most one failure is recorded. A failure is reported to the user and logged at INFO with the
 * home's path, while success is only logged at FINE.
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

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.OracleHome;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This rule ensures that the CRS patch execution mode specified
 * is allowed for the CRS topology.
 *
 */
public class CRSExecutionModeValidator implements IValidator
{
   private final Logger logger = Logger.getLogger(CRSExecutionModeValidator.class.getName());

   @Override
   public MultipleValidationResult validate(ValidationParam params)
   {
	      MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
      final SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
      // Boolean.parseBoolean yields false for null or for any text other than "true" (ignoring
      // case), so a missing option is treated as rolling mode.
      boolean isNonRolling = Boolean.parseBoolean((String)params.get(ValidationParamKey.NONROLLING_OPTION.ordinal()));
      String message = null;
    
      for (BaseClass b : systemInst.getEntities())
      {
         if(!(b instanceof OracleHome))
            continue;

         final OracleHome oh = (OracleHome)b;

         final String hometype = oh.getHomeType();

         // All three conditions must hold. A shared CRS home in rolling mode fails; a non-shared
         // one passes, and so does any home when non-rolling is set.
         if (hometype.equalsIgnoreCase("crs") && oh.getIsShared() && !isNonRolling)
         {
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.INVALID_EXECUTION_MODE, oh));
            message = BundleUtils.getMessage(CRSExecutionModeValidator.class, "INVALID_EXECUTION_MODE", oh.getPath());
            // Stops after the first offending home. The non-null message is what marks the failure
            // for the branch below.
            break;
         }
      }

      // message stays null only when no home failed, so it doubles as the success flag.
      if(message==null) {
    	  multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
     	 message = "Execution mode validation successful.";
          logger.log(Level.FINE, message);
       }
       else {
     	  Reporting.report(message.toString());
          logger.log(Level.INFO, message);
       }

   	return multipleValidationResult;
   }
}
