/*
 * Checks by reflection that the getters requested for each entity type return a value that is not
 * null and not an empty List, for every entity of the system instance. The public validate reads a
 * filter list of sample targets and turns it into a map from runtime class to requested getters.
 * The private validate then invokes those getters on each entity and fills failedResultMap. The
 * reporting step reads failedResultMap afterwards, so it depends on the check having run first in
 * the same call.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.db.framework.validation.BundleUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult.ValidationStatus;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckForNullValuesValidator implements IValidator
{
  private final Logger logger = Logger
    .getLogger(CheckForNullValuesValidator.class.getName());

  /**
   * Maps each entity to the getters that returned null or an empty List. The private validate
   * writes it, and the ValidationParam overload reads it to build the report.
   */
  private final Map<AbstractBaseTarget, List<Method>> failedResultMap = new HashMap<AbstractBaseTarget, List<Method>>();
    
  @Override
  public MultipleValidationResult validate(final ValidationParam params)
  {
    final MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
    logger
      .log(
        Level.FINE,
        "Ensuring that all the required values specified by the method filter are non null.");

    //
    // Running the validation.
    //
    final SystemInstance systemInst = (SystemInstance)params.get
      (
        ValidationParamKey.SYSTEM_INST.ordinal()
      );
        
    // Each filter element is a sample target: its class selects which entities are checked, and
    // its getRequestedGetters selects which getters are called.
    @SuppressWarnings("unchecked")
    final List<AbstractBaseTarget> methodValidationFilter = (List<AbstractBaseTarget>)params.get
      (
        ValidationParamKey.METHOD_VALIDATION_FILTER.ordinal()
      );
        
    boolean passed = false;

    passed = validate
      (
        systemInst,
        methodValidationFilter
      );

    //
    // If the validation has failed
    //
    final List<AbstractBaseTarget> failed = new ArrayList<AbstractBaseTarget>();
        
    // The failing entities are the keys of failedResultMap.
    if(passed == false){
      for (final AbstractBaseTarget abt : failedResultMap.keySet()) {
        failed.add(abt);
      }

      // The message text is built from the whole failure map, entity by entity, by BundleUtils.
      String message = BundleUtils.getMessage(
        CheckForNullValuesValidator.class,
        "VALUE_FOUND_TO_BE_NULL",
        BundleUtils.makeStringForFailedResultMap(failedResultMap));

      final StringBuffer str = new StringBuffer();
      str.append("\n    ").append(message);

      if ((failed == null) || failed.isEmpty()) {
        message = str.toString();
      }
      else {
        // Each failing entity is appended on its own indented line using its toString.
        for (final BaseClass obj : failed) {
          str.append("\n      " + obj);
        }
      }

      logger.log(Level.INFO, str.toString());
      Reporting.report(str.toString());

      // The failed entity list is attached to the result for callers to inspect.
      multipleValidationResult
        .addValidationResult(new ValidationResult(
            ValidationStatus.FAILED,
            DBValidationFailureReason.VALUE_FOUND_TO_BE_NULL,
            failed));

      return multipleValidationResult;
    }
    else{
      final String successMessage = "Checks if the all the required values specified by the method filter are non null.";
      logger.log(Level.FINE, successMessage);

      multipleValidationResult.addValidationResult(
        new ValidationResult(ValidationStatus.SUCCESS,
        null, null));

      return multipleValidationResult;
    }
  }

  /**
   * Wrapper for validate method.
   * 
   * @param systemInst
   * @param validationObjects
   * @return
   */
  public boolean validate(final SystemInstance systemInst,
    final List<AbstractBaseTarget> validationObjects)
  {
    final Map<Class<? extends AbstractBaseTarget>, List<Method>> validationFilter = 
      new HashMap<Class<? extends AbstractBaseTarget>, List<Method>>();
        
    // Keyed by runtime class, so two filter objects of the same class leave only the last one's
    // getters.
    for(final AbstractBaseTarget entity : validationObjects){
      validationFilter.put(entity.getClass(), entity.getRequestedGetters());
    }
        
    return validate(systemInst, validationFilter);
  }

  /**
   * Validates that all the fields that have been requested by the glcm
   * patch auto interface actually have a non null value.
   * 
   * @param systemInst
   * @param validationFilter
   * @return
   */
  private boolean validate(final SystemInstance systemInst,
    final Map<Class<? extends AbstractBaseTarget>, List<Method>> validationFilter)
  {
    boolean isSuccessful = true;

    //
    // Used to separate out entities that returned as false.
    //
    for (final BaseClass sbc : systemInst.getEntities())
      {
        // The assert only runs with assertions enabled; the cast below throws ClassCastException
        // for any other entity either way.
        assert sbc instanceof AbstractBaseTarget;
        final AbstractBaseTarget entity = (AbstractBaseTarget)sbc;

        //Sanity
        if((validationFilter.get(entity.getClass()) != null && validationFilter.get(entity.getClass()).size() != 0)){
          final List<Method> failedMethods = new ArrayList<Method>();

          for (final Method method : validationFilter.get(entity.getClass())) {
            Object ret = null;

            // In case a method is not accessible or invocation target throws
            // an exception, ret stays null and the getter counts as failed.
            try {
              // Getters are invoked with no arguments; exceptions other than the two caught below,
              // such as IllegalArgumentException, propagate out of validate.
              ret = method.invoke(sbc);
            }
            catch (final IllegalAccessException e) {
              logger.severe(e.getMessage());
            }
            catch (final InvocationTargetException e) {
              logger.severe(e.getMessage());
            }

            // Only List results are checked for emptiness, so an empty ArrayList fails while an
            // empty String passes.
            if((ret == null) || ((ret instanceof List<?>) && ((List<?>)ret).isEmpty())){
              isSuccessful = false;
              failedMethods.add(method);
            }
          }

          if(!failedMethods.isEmpty()){
            // Replaces any earlier entry for the same entity.
            failedResultMap.put(entity, failedMethods);
          }
          
        }
        else{
          logger.log(Level.INFO, "Method Filter's for "
            + sbc.getClass()
            + " don't exist or is empty in the Validation Filter map. "
            + "This class will be ignored for validation");
        }
      }

    // False when at least one getter on at least one entity failed.
    return isSuccessful;
  }
}
