package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.SkipTargetCookie;
import com.oracle.glcm.patch.auto.db.framework.validation.BundleUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult.ValidationStatus;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationUtil;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.oii.oiii.OiiiVersion;

/**
 * Fails when a RAC database not marked to skip has a version later than the CRS version; equal
 * versions pass.
 */
public class RACversionCRSValidator implements IValidator {
    Logger logger = Logger.getLogger(RACversionCRSValidator.class.getName());

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.FINE, "Invoking rule to ensure that CRS has a greater version than the RAC DBs");

        // Validate configuration
        CRSObjectValidator crsObjectValidator = new CRSObjectValidator();
        crsObjectValidator.setClazz(RACversionCRSValidator.class);
        MultipleValidationResult multipleValidationResult = crsObjectValidator.validate(params);

        // Failures from the CRS object check end the rule early, except MISSING_VERSION failures,
        // which let this rule go on.
        if (getFailureResult(multipleValidationResult)) {
            return multipleValidationResult;
        }

        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        // The top of the system instance is assumed to be a CRSCluster; any other type makes this
        // cast throw.
        CRSCluster crs = (CRSCluster) systemInst.getTop();
        List<BaseClass> objlattice = new ArrayList<BaseClass>();
        objlattice.add(crs);

        List<RACDatabase> racs = crs.getDbRAC();

        String message = null;
        String formattedMsg = "";

        // Check if there are RACs and consequently the validation is
        // pertinent.
        if (racs != null && !racs.isEmpty()) {
            // Runs before the skip check, so a skipped RAC with no instances still fails the rule.
            List<BaseClass> noInstances = new ArrayList<BaseClass>();

            for (RACDatabase rac : racs) {
                List<RACDBInstance> racInsts = rac.getDbInstances();

                // Check if we have RAC instances associated to the rac
                if (racInsts == null || racInsts.isEmpty()) {
                    // Log an error; there's a RAC that has 0 instances
                    // associated.
                    logger.log(Level.FINE,
                            "There are RAC Databases with no instances associated");

                    noInstances.add(rac);
                }
            }

            // Fail the validation if there are RACs without instances under them.
            if (!noInstances.isEmpty()) {

                message = BundleUtils.getMessage(RACversionCRSValidator.class,
                        "NO_RACINSTANCE", BundleUtils.makeStringOutOfList(noInstances));
                multipleValidationResult.addValidationResult(new ValidationResult(
                        ValidationStatus.FAILED,
                        DBValidationFailureReason.NO_RACINSTANCE, noInstances));

                formattedMsg = ValidationUtil.getFormattedMessage(noInstances, message);

                Reporting.report(message);

                // Log the error
                logger.log(Level.INFO, formattedMsg);

                // No point in continuing with this operation since we have no
                // instances to work with.
                return multipleValidationResult;
            }

            // Retrieve the CRS version
            String verCRS = crs.getVersion();

            // Aggregate the instances that don't have a version (this
            // shouldn't happen)
            List<BaseClass> instMissingVersion = new ArrayList<BaseClass>();
            
            // Aggregate the RAC that have a version greater than the CRS version
            List<BaseClass> wrongVersion = new ArrayList<BaseClass>();

            // Take the version of each RAC from its first instance that has one.
            for (RACDatabase rac : racs) {
                List<RACDBInstance> racInsts = rac.getDbInstances();

                // A skipped RAC adds neither missing-version instances nor a version comparison.
                String verRAC = null;               
                // If the RAC DB is marked as don't touch, ignore them.
                if (rac.getProperty(SkipTargetCookie.class) != null) {
                    continue;
                }

                // Only the first versioned instance sets the RAC version; every unversioned
                // instance is still collected.
                for (RACDBInstance instance : racInsts) {
                    String verInst = instance.getVersion();

                    // Check if we have a version for the instance.
                    if (verInst == null) {
                        instMissingVersion.add(instance);
                    }

                    else if (verRAC == null) {
                        verRAC = verInst;
                    }
                }
                // Check that the version of the RAC does not exceed the CRS version.
                if (verCRS != null && verRAC != null) {
                	String crsVersion = formattedVersion(verCRS);
                	String racVersion = formattedVersion(verRAC);
                    if (new OiiiVersion(racVersion.trim()).laterThan(new OiiiVersion(crsVersion.trim()))) {
                        wrongVersion.add(rac);
                    }
                }
            }

            // Check if we have RAC that have instances that are missing
            // version(this should not happen)
            if (!instMissingVersion.isEmpty()) {
                message = BundleUtils.getMessage(RACversionCRSValidator.class,
                        "MISSING_VERSION",
                        BundleUtils.makeStringOutOfList(instMissingVersion));
                formattedMsg = ValidationUtil.getFormattedMessage(instMissingVersion, message);

                Reporting.report(message);

                // Log the error
                logger.log(Level.INFO, formattedMsg);
                multipleValidationResult.addValidationResult(new ValidationResult(
                        ValidationStatus.FAILED,
                        DBValidationFailureReason.MISSING_VERSION, instMissingVersion));
            }
            // This check is not chained to the missing-version check, so both failures can be
            // recorded in one run.
            if (!wrongVersion.isEmpty()) {
            	message = BundleUtils.getMessage(RACversionCRSValidator.class,
                        "RAC_VERSION_GREATER_THAN_CRS",
                        BundleUtils.makeStringOutOfList((wrongVersion)));
                
                multipleValidationResult.addValidationResult(new ValidationResult(
                        ValidationStatus.FAILED,
                        DBValidationFailureReason.RAC_VERSION_GREATER_THAN_CRS, wrongVersion));
                
                formattedMsg = ValidationUtil.getFormattedMessage(wrongVersion, message);

                Reporting.report(message);

                // Log the error
                logger.log(Level.INFO,  formattedMsg);
                
                return multipleValidationResult;
                
            } else {
                // Finally positive validation.
                message =  " CRS version is greater or equal to RAC";
              
                logger.log(Level.FINE,  message);
                multipleValidationResult.addValidationResult(new ValidationResult(
                        ValidationStatus.SUCCESS, null, null));
            }

        } else {
            // Fail the validation if we don't have any RAC. This should never
            // happen unless the CRS
            // doesn't have any resources running out of it. 

            logger.log(Level.INFO, "The CRS does not have any RAC Databases running out of it.");
            // A null or empty RAC list fails with NO_RAC and names the CRS.
            message = BundleUtils.getMessage(RACversionCRSValidator.class, "NO_RAC",
                    BundleUtils.makeStringOutOfList(objlattice));

            Reporting.report(message);
            multipleValidationResult.addValidationResult(new ValidationResult(
                    ValidationStatus.FAILED,
                    DBValidationFailureReason.NO_RAC, objlattice));
        }

        return multipleValidationResult;
    }

    /**
     * Returns true at the first FAILED result whose reason is not MISSING_VERSION; an empty list
     * gives false. A FAILED result must carry a non-null reason, or the equals call throws.
     */
    private boolean getFailureResult(MultipleValidationResult multipleValidationResult) {
        boolean returnStatus = false;

        for (ValidationResult validationResult : multipleValidationResult.getValidationResultList()) {
            if (validationResult.getStatus() == ValidationStatus.FAILED) {
                if (validationResult.getFailureReason().equals(
                        DBValidationFailureReason.MISSING_VERSION)) {
                    continue;
                }
                returnStatus = true;
                break;
            }
        }

        return returnStatus;
    }
    
    
    private String formattedVersion(String formattedVersion){
    	// e.g. 12.2.0.1.180130 to 12.2.0.1
        if(formattedVersion.split("\\.").length ==5){
        	formattedVersion = formattedVersion.substring(0, formattedVersion.lastIndexOf("."));
        	
        }
        
        return formattedVersion;
    }
}
