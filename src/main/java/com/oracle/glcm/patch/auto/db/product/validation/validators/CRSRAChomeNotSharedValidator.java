/*
 * Fails when any RAC database instance under the CRS cluster runs from an Oracle home that lists
 * more than one host. validate first runs CRSObjectValidator and stops on any FAILED result other
 * than MISSING_VERSION. It then checks, in order, that the cluster has RAC databases, that each
 * has instances, and that each instance has a home with hosts, returning early whenever a stage
 * fails. Only then are homes split into shared and single-host, and a HOMES_SHARED failure or
 * SUCCESS is added to the same result object the object check produced.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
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
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CRS validators
 * RAChome must not be shared.
 * More than 1 host in the home indicates that home is shared.
 */
public class CRSRAChomeNotSharedValidator implements IValidator {

    Logger logger = Logger.getLogger(CRSRAChomeNotSharedValidator.class.getName());

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.FINE, "Invoking rule to ensure RACHome is not shared.");
        // The object check's result object is reused for everything below, so any MISSING_VERSION
        // failure it held stays in the returned result, even next to SUCCESS.
        CRSObjectValidator crsObjectValidator = new CRSObjectValidator();
        crsObjectValidator.setClazz(CRSRAChomeNotSharedValidator.class);
        MultipleValidationResult multipleValidationResult = crsObjectValidator.validate(params);
        // Continues only when every FAILED entry has reason MISSING_VERSION.
        if (getFailureResult(multipleValidationResult)) {
            return multipleValidationResult;
        }
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        // The cast to CRSCluster is reached only after the object check passed.
        CRSCluster crs = (CRSCluster) systemInst.getTop();
        
        // Stays empty; it only supplies the NO_RAC message argument and the object list of that
        // FAILED result.
        List<BaseClass> list = new ArrayList<BaseClass>();
        List<RACDatabase> racs = crs.getDbRAC();
        String message = null;
        if (racs == null || racs.isEmpty()) {
            logger.log(Level.INFO, "The CRS does not have any RAC Databases running out of it.");
            message = BundleUtils.getMessage(CRSRAChomeNotSharedValidator.class, "NO_RAC", BundleUtils.makeStringOutOfList(list));
            
            Reporting.report(message);
            multipleValidationResult
                    .addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.NO_RAC, list));
            return multipleValidationResult;
        }
        // All databases without instances are collected before returning, so the nested loop
        // further down never iterates a null or empty instance list.
        List<BaseClass> noInstances = new ArrayList<BaseClass>();
        for (RACDatabase rac : racs) {
            if (rac.getDbInstances() == null || rac.getDbInstances().isEmpty()) {
                //this rac db has no instances associated with it
                logger.log(Level.FINE, "There are RAC Databases with no instances associated");
                noInstances.add(rac);
            }
        }
        if (!noInstances.isEmpty()) {
            message = BundleUtils.getMessage(CRSRAChomeNotSharedValidator.class, "NO_RACINSTANCE", BundleUtils.makeStringOutOfList(noInstances));
            multipleValidationResult
                    .addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.NO_RACINSTANCE, noInstances));
            String formattedMessage = ValidationUtil.getFormattedMessage(noInstances, message);
            Reporting.report(message);
            logger.log(Level.INFO, formattedMessage);
            return multipleValidationResult;
        }

        List<BaseClass> missingHome = new ArrayList<BaseClass>();
        List<BaseClass> missingHost = new ArrayList<BaseClass>();
        List<BaseClass> shared = new ArrayList<BaseClass>();
        List<BaseClass> nonshared = new ArrayList<BaseClass>();
        OracleHome home = null;
        for (RACDatabase rac : racs) {
            // A home used by several instances is added once per instance, so shared can hold the
            // same home more than once.
            for (RACDBInstance instance : rac.getDbInstances()) {
                home = instance.getRuns_from();
                if (home == null) {
                    //Instances do not have runs from home
                    logger.log(Level.FINE, "Instance is missing OracleHome information it runs from.");
                    missingHome.add(instance);
                    // break leaves only this database's instance loop; its remaining instances are
                    // skipped and the outer loop moves on to the next database.
                    break;
                }
                List<Host> hosts = home.getHosts();
                if (hosts == null || hosts.isEmpty()) {
                    // home is missing host info
                    logger.log(Level.FINE, "RACHome is missing the host information.");
                    missingHost.add(home);
                    break;
                }
                // Empty host lists were handled above, so this branch means two or more hosts.
                // Example: a home with hosts h1 and h2 goes to shared; a home with only h1 goes to
                // nonshared.
                if (hosts.size() != 1) {
                    //more than one host => homes shared
                    logger.log(Level.FINE, "Home at " + home.getPath() + " is shared.");
                    shared.add(home);
                } else {
                    logger.log(Level.FINE, "Home at " + home.getPath() + " is not shared.");
                    nonshared.add(home);
                }
            }
        }

        if (!missingHome.isEmpty()) {
            message =
                BundleUtils.getMessage(CRSRAChomeNotSharedValidator.class, "RACINSTANCE_MISSING_HOME", BundleUtils.makeStringOutOfList(missingHome));
            String formattedMessage = ValidationUtil.getFormattedMessage(missingHome, message);
            Reporting.report(message);
            logger.log(Level.INFO, formattedMessage);
            multipleValidationResult
                    .addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.RACINSTANCE_MISSING_HOME, missingHome));
        }

        if (!missingHost.isEmpty()) {
            message =
                BundleUtils.getMessage(CRSRAChomeNotSharedValidator.class, "RACINSTANCE_MISSING_HOME", BundleUtils.makeStringOutOfList(missingHost));
            String formattedMessage = ValidationUtil.getFormattedMessage(missingHost, message);
            Reporting.report(message);
            logger.log(Level.INFO, formattedMessage);
            multipleValidationResult
                    .addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.MISSING_HOST, missingHost));
        }
        // Both missing-data failures can be added in one call, and either one returns before the
        // sharing check, so HOMES_SHARED is reported only when every examined instance had a home
        // with hosts.
        if (!missingHome.isEmpty() || !missingHost.isEmpty()) {
            return multipleValidationResult;
        }

        if (!shared.isEmpty()) {
            message = BundleUtils.getMessage(CRSRAChomeNotSharedValidator.class, "HOMES_SHARED", BundleUtils.makeStringOutOfList(shared));
            String formattedMessage = ValidationUtil.getFormattedMessage(shared, message);
            Reporting.report(message);
            logger.log(Level.INFO, formattedMessage);
            multipleValidationResult
                    .addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.HOMES_SHARED, shared));            
            return multipleValidationResult;
        }

        message = "all RAC run from non-shared homes";
        logger.log(Level.FINE, message);
        multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null, null));

        return multipleValidationResult;
    }

    /**
     * Returns true at the first FAILED entry whose reason is not MISSING_VERSION; a list holding
     * only SUCCESS or MISSING_VERSION entries, or no entries, gives false.
     */
    private boolean getFailureResult(MultipleValidationResult multipleValidationResult) {
        for (ValidationResult validationResult : multipleValidationResult.getValidationResultList()) {
            if (validationResult.getStatus() == ValidationStatus.FAILED) {
                if (!validationResult.getFailureReason().equals(DBValidationFailureReason.MISSING_VERSION))
                    return true;
            }
        }
        return false;
    }
}
