/*
 * Validates a patch request in up to three stages and returns the result of the first stage that
 * fails. If built with the CRS flag, it first runs a CRSObjectValidator configured to take its
 * messages from this class; it then always runs a CRSPlatformValidator. Only if both pass does it
 * compare each home's ARU id against the allowed platform set. It collects each distinct host of
 * every home whose id is missing, and either fails with that host list or succeeds.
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
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This checks if every home's platform (ARU id) is one of the supported platforms for patching.
 * If it is not, fails the whole request.
 */
public class CRSPlatformAsRequestedValidator implements IValidator
{

	Logger logger = Logger.getLogger(CRSPlatformAsRequestedValidator.class.getName());  
	/**
	 * Matched by exact string equality against each home's ARU id, so an id stored as "07" does
	 * not match "7".
	 */
	Set<String> platforms = null;
	
	private CRSObjectValidator crsObjectValidator;
	
	
	/**
	 * isCrsPresent decides once, at construction, whether the object check runs. When it is false,
	 * crsObjectValidator stays null and that stage is skipped on every call.
	 */
	public CRSPlatformAsRequestedValidator(Set<String> platforms, boolean isCrsPresent)
	{
		this.platforms = platforms;
		
		if(isCrsPresent)
			crsObjectValidator = new CRSObjectValidator();

		
	}


	@Override
	public MultipleValidationResult validate(ValidationParam params)
	{
		logger.log(Level.FINE, "Invoking rule to ensure that all the homes have the platform as one of the supported platforms.");
		
		MultipleValidationResult crsObjectValidationResult = new MultipleValidationResult();
		
		
		if(crsObjectValidator!=null)
		{
			// Set on every call so that failures from the object check use this class's message
			// bundle.
			crsObjectValidator.setClazz(CRSPlatformAsRequestedValidator.class);
			crsObjectValidationResult = crsObjectValidator.validate(params);
			// Returns the object check's result unchanged, so the caller sees its failure reason,
			// such as NO_CRS, rather than one from this class.
			if (getFailureResult(crsObjectValidationResult))
				return crsObjectValidationResult;
		}
		
		CRSPlatformValidator crsPlatformValidator = new CRSPlatformValidator();
		
		// A new CRSPlatformValidator is made on each call, and any failure in its result ends
		// validation here.
		MultipleValidationResult crsPlatformValidatorResult = crsPlatformValidator.validate(params);
		
		if (getFailureResult(crsPlatformValidatorResult))
			return crsPlatformValidatorResult;
		
		
		
		SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());

		List<BaseClass>list = new ArrayList<BaseClass>();
		
		List<OracleHome> homes = systemInst.getAllHomes();
		
		String platform=null;
		
		for(OracleHome home: homes)
		{
			platform = home.getARUId();
			
			// Example: with platforms {"100","200"}, a home whose ARU id is "300" adds its hosts,
			// while a home with "100" adds nothing.
			if(!platforms.contains(platform)){
				logger.log(Level.FINE, " The following home has a platform that is not supported ");
				for(Host host:home.getHosts())
				{
					// Keeps each host once even when it belongs to several unsupported homes,
					// comparing hosts by their equals method.
					if(!list.contains(host))
						list.add(host);
				}

			}
		}
		
		MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
		
		String message = null;
		if(!list.isEmpty()) {
			
			message = BundleUtils.getMessage(CRSPlatformAsRequestedValidator.class, "PLATFORM_NOT_SUPPORTED", BundleUtils.makeStringOutOfList(list));
			Reporting.report(message);
			logger.log(Level.INFO, message);
			
			// The failed result carries the list of offending hosts, not the homes.
			multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.PLATFORM_NOT_SUPPORTED, list));
			return multipleValidationResult;
		} else {
			
			// The allowed set's toString is appended to the logged message.
			message = " CRS platform (ARUid) value is in the set of values" + platforms;
			logger.log(Level.FINE, message);
			
			multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));

			return multipleValidationResult;
		}
		
		
	}

	// Evaluate multi result
	private boolean getFailureResult(MultipleValidationResult multipleValidationResult) {
		// Returns true as soon as any result in the list is FAILED. An empty list returns false,
		// so a validator that adds no results counts as passing.
		for (ValidationResult validationResult : multipleValidationResult.getValidationResultList()) {
			if (validationResult.getStatus() == ValidationResult.ValidationStatus.FAILED)
				return true;
		}
		return false;
	}
	

	
}
