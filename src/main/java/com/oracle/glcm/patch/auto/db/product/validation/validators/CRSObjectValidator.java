/*
 * Checks that the system instance's top target is a single CRS cluster with a version set, and
 * returns one FAILED or SUCCESS result. When top is unset, it looks up every CRSCluster target:
 * none, or more than one, fails, while exactly one is written back as the instance's top. That
 * write changes shared state that later steps read. A top of any other type fails. Only after
 * these checks is the cluster's version examined; null or empty fails, with the cluster attached
 * to the result. Each failure is reported and logged using messages looked up from the class held
 * in clazz.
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
import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.CRSCluster;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This rule checks if the CRS object has all the relevant attributes
 */
public class CRSObjectValidator implements IValidator {

	// when this rule is invoked by another rule, that will set the appropriate class so that the message bundle
	// prints correct message.
	private Class<?> clazz = CRSObjectValidator.class;


	/**
	 * Makes later validate calls on this instance read their message keys from the given class's
	 * bundle. The setting stays until it is changed again.
	 */
	public void setClazz(Class<?>  clazz)
	{
		this.clazz = clazz;
	}

	@Override
	public MultipleValidationResult validate(ValidationParam params) {
		// The logger is named after the runtime class, so a subclass logs under its own name.
		Logger logger = Logger.getLogger(getClass().getName());
		SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
		String message = null;
		 MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
		 
		if (systemInst.getTop() == null) {
			
			logger.log(Level.FINE, "System Instance top was found to be null. Ensuring if no crs object exists.");
			
			// A null result is treated the same as an empty list.
			List<? extends AbstractBaseTarget> crsList =  systemInst.getTargetsOfType(CRSCluster.class);
			
			if (crsList == null || crsList.isEmpty()) {
				
				logger.log(Level.FINE, "CRSCluster does not exist.");
				message = BundleUtils.getMessage(clazz, "NO_CRS");
				Reporting.report(message);
				logger.log(Level.INFO, message);
				
				multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.NO_CRS, null));
				return multipleValidationResult;    
			} 
			else if (crsList.size() != 1) {
				
				// Reached only with a non-empty list, so a size other than 1 means two or more
				// clusters.
				logger.log(Level.FINE, "More than one CRS object recognized. Set top to the CRSObject");
				message = BundleUtils.getMessage(clazz, "MULTIPLE_CRS_OBJECT");
				Reporting.report(message);
				logger.log(Level.INFO, message);
				
				multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.MULTIPLE_CRS_OBJECT, null));
				return multipleValidationResult;  
			}
				
			logger.log(Level.INFO, "Setting the top to the CRSObject");
			
			AbstractBaseTarget abt = crsList.get(0);
			// Top is set only when exactly one cluster exists, and this write persists on the
			// system instance after the call returns.
			systemInst.setTop(abt);
			
	
		} else if (!(systemInst.getTop() instanceof CRSCluster)) {
			// A non-null top of any other type fails without searching for clusters.
			logger.log(Level.FINE, "SystemInstance top is not CRSCluster object");
				
			message = BundleUtils.getMessage(clazz, "TOP_NOT_CRS");
			Reporting.report(message);
			logger.log(Level.INFO, message);
				
			multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.TOP_NOT_CRS, null));
			return multipleValidationResult;    
			
		} 
		
		// The cast holds here because every path that reaches it has either just set top to a
		// CRSCluster or confirmed that top is one.
		CRSCluster crs = (CRSCluster) systemInst.getTop();
		List<BaseClass> list = new ArrayList<BaseClass>();
		
		String verCRS;

		verCRS = crs.getVersion();
		// An empty string fails the same as null: a version of "" has length 0 and takes this
		// branch.
		if (verCRS == null || verCRS.length() == 0) {

			logger.log(Level.FINE, "CRS Version is not set");
			list.add(crs);
			message = BundleUtils.getMessage(clazz, "MISSING_VERSION",BundleUtils.makeStringOutOfList(list));
			
			StringBuffer str= new StringBuffer(); 
			// The reported text puts the bundle message on its own indented line, followed by the
			// cluster's toString on a more deeply indented line.
			str.append("\n    ").append(message).append("\n      "+crs);
			
			message = str.toString();
			Reporting.report(message);
			logger.log(Level.INFO, message);
			
			
			multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.MISSING_VERSION, crs));
			return multipleValidationResult;
		} 

		
		// Success ignores every object other than the cluster; only the cluster's presence,
		// uniqueness and version are checked.
		message = " CRS object is valid, no associated object is validated by this rule";
		logger.log(Level.FINE, message);
		multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
		return multipleValidationResult;
	}

}
