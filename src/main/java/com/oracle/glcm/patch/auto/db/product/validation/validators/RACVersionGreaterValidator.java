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
 * Fails when any RAC database not marked to skip has a version below the minimum given at
 * construction. Unlike the RACOne rule, this applies to every RAC type and never marks anything
 * don't-touch.
 */
public class RACVersionGreaterValidator implements IValidator {
    Logger logger = Logger.getLogger(RACVersionGreaterValidator.class.getName());

    private String strMinRACversion = null;

    public RACVersionGreaterValidator(String strMinRACversion) {
        this.strMinRACversion = strMinRACversion;
    }

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.FINE, "Invoking rule to ensure that RAC version is greater than "
                + strMinRACversion);

        // Validate configuration
        CRSObjectValidator crsObjectValidator = new CRSObjectValidator();
        crsObjectValidator.setClazz(RACVersionGreaterValidator.class);
        MultipleValidationResult multipleValidationResult = crsObjectValidator.validate(params);

        // Failures from the CRS object check end the rule early, except MISSING_VERSION failures,
        // which let this rule go on.
        boolean returnStatus = getFailureResult(multipleValidationResult);

        if (returnStatus) {
            return multipleValidationResult;
        }

        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST
                .ordinal());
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

                message = BundleUtils.getMessage(RACVersionGreaterValidator.class,
                        "NO_RACINSTANCE", BundleUtils.makeStringOutOfList(noInstances));
                formattedMsg = ValidationUtil.getFormattedMessage(noInstances, message);

                Reporting.report(message);
                multipleValidationResult.addValidationResult(new ValidationResult(
                        ValidationStatus.FAILED,
                        DBValidationFailureReason.NO_RACINSTANCE, noInstances));
                // Log the error
                logger.log(Level.INFO, formattedMsg);

                // No point in continuing with this operation since we have no
                // instances to work with.
                return multipleValidationResult;
            }

            // Aggregate the instances that don't have a version (this
            // shouldn't happen)
            List<BaseClass> instMissingVersion = new ArrayList<BaseClass>();

            // Aggregate the RAC that have an instance which is older than the
            // supported version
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

                for (RACDBInstance instance : racInsts) {
                    String verInst = instance.getVersion();

                    // Check if we have a version for the instance.
                    if (verInst == null) {
                        instMissingVersion.add(instance);
                    }

                    else if (verRAC == null) {
                        verRAC = verInst;
                    }

                    if (instance.getProperty(SkipTargetCookie.class) != null) {
                    }
                }

                // Check if the version of the RAC is the least supported one.
                if (verRAC != null && new OiiiVersion(strMinRACversion).laterThan(new OiiiVersion(verRAC.trim()))) {
                    logger.log(Level.FINE, "Given RACs have a version that is not supported");

                    wrongVersion.add(rac);
                }
            }

            // Check if we have RAC that have instances that are missing
            // version(this should not happen)
            if (!instMissingVersion.isEmpty()) {
                // A missing-version failure takes precedence; wrongVersion is then not reported in
                // this run.
                message = BundleUtils.getMessage(RACVersionGreaterValidator.class,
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
            else if (!wrongVersion.isEmpty()) {
                message = BundleUtils.getMessage(RACVersionGreaterValidator.class,
                        "RAC_VERSION_NOT_SUPPORTED",
                        BundleUtils.makeStringOutOfList(wrongVersion));
                formattedMsg = ValidationUtil.getFormattedMessage(wrongVersion, message);

                Reporting.report(message);

                // Log the error
                logger.log(Level.INFO, formattedMsg);
                multipleValidationResult.addValidationResult(new ValidationResult(
                        ValidationStatus.FAILED,
                        DBValidationFailureReason.MISSING_VERSION, wrongVersion));
            }
            else {
                // Finally positive validation.
                logger.log(Level.FINE,
                        "All RACs have a version greater than the minimum required version");
                logger.log(Level.FINE, "RAC version is greater or equal to " + strMinRACversion);

                // Also reached when every RAC carries the skip cookie.
                multipleValidationResult.addValidationResult(new ValidationResult(
                        ValidationStatus.SUCCESS, null, null));
            }

        } else {
            // Fail the validation if we don't have any RAC. This should never
            // happen unless the CRS
            // doesn't have any resources running out of it.

            logger.log(Level.FINE, "The CRS does not have any RAC Databases running out of it.");
            // A null or empty RAC list fails with NO_RAC and names the CRS.
            message = BundleUtils.getMessage(RACVersionGreaterValidator.class, "NO_RAC",
                    BundleUtils.makeStringOutOfList(objlattice));

            formattedMsg = ValidationUtil.getFormattedMessage(objlattice, message);

            Reporting.report(message);

            // Log the error
            logger.log(Level.INFO, formattedMsg);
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

}
