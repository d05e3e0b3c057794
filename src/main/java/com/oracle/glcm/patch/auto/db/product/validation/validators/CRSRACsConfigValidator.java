/*
 * Checks that each RAC database under the CRS cluster has instances, and that every instance has a
 * version and a runs_from home whose host list is set. It first runs the same object check as the
 * sibling validators, which tolerates only MISSING_VERSION failures, and returns NO_RAC at once
 * when the cluster has no RAC databases. Otherwise it walks every database and instance without
 * stopping and sorts the problems into four lists. It then adds one FAILED result per non-empty
 * list, in the order version, home, host, no-instances. SUCCESS is added only when the result
 * object is still empty.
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
 * The RAC object under CRS exists then ensure seleve instances values in place for <runs_from> 
 * and the version is set
*/

public class CRSRACsConfigValidator implements IValidator {

    Logger logger = Logger.getLogger(CRSRACsConfigValidator.class.getName());

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.FINE, "Invoking rule to ensure that if the RAC object exists, it has instances running out "
                + "of it and the version, home and host details set.");

        CRSObjectValidator crsObjectValidator = new CRSObjectValidator();
        crsObjectValidator.setClazz(RACOneVersionValidator.class);
        // This result object collects all findings below, so entries carried over from the object
        // check travel with them.
        MultipleValidationResult multipleValidationResult = crsObjectValidator.validate(params);
        if (getFailureResult(multipleValidationResult)) {
            return multipleValidationResult;
        }
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        CRSCluster crs = (CRSCluster) systemInst.getTop();

        List<BaseClass> list = new ArrayList<BaseClass>();
        List<RACDatabase> racs = crs.getDbRAC();
        String message = null;
        String formattedMsg = "";
        // Null and empty both end the check; the FAILED result carries an empty object list.
        if (racs == null || racs.isEmpty()) {
            logger.log(Level.FINE, "The CRS does not have any RAC Databases running out of it.");
            message = BundleUtils.getMessage(CRSRACsConfigValidator.class, "NO_RAC", BundleUtils.makeStringOutOfList(list));
            formattedMsg = ValidationUtil.getFormattedMessage(list, message);
            logger.log(Level.INFO, formattedMsg);
            Reporting.report(message);
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.NO_RAC, list));
            return multipleValidationResult;
        }
        List<BaseClass> missingVersion = new ArrayList<BaseClass>();
        List<BaseClass> missingHome = new ArrayList<BaseClass>();
        List<BaseClass> missingHost = new ArrayList<BaseClass>();
        List<BaseClass> noInstances = new ArrayList<BaseClass>();
        OracleHome home = null;
        for (RACDatabase rac : racs) {
            // A database without instances is recorded and the loop moves on; nothing here returns
            // early, so every database is examined.
            if (rac.getDbInstances() == null || rac.getDbInstances().isEmpty()) {
                //this rac db has no instances associated with it
                logger.log(Level.FINE, "The RAC Database has no instances associated with it.");
                noInstances.add(rac);
            } else {
                for (RACDBInstance instance : rac.getDbInstances()) {
                    home = instance.getRuns_from();
                    // Home and host problems exclude each other for one instance, but the version
                    // check below runs regardless, so one instance can appear in both missingHome
                    // and missingVersion.
                    if (home == null) {
                        logger.log(Level.FINE, "The instance " + instance.getInstanceName() + " doesn't have the runs_from home set.");
                        missingHome.add(instance);
                    } else {
                        //check the home has the host set
                        logger.log(Level.FINE, "The home at " + home.getPath() + " doesn't have the hosts set.");
                        List<Host> hosts = home.getHosts();
                        if (hosts == null || hosts.isEmpty()) {
                            // A host-less home used by several instances is added once per
                            // instance.
                            missingHost.add(home);
                        }
                    }

                    // Whitespace-only versions count as missing.
                    if (instance.getVersion() == null || instance.getVersion().trim().length() == 0) {
                        //this rac db instance has no version info
                        logger.log(Level.FINE, "The instance is missing version information.");
                        missingVersion.add(instance);
                    }
                }
            }
        }
        // The four blocks are independent: each non-empty list adds its own FAILED result, so one
        // call can report several reasons.
        if (!missingVersion.isEmpty()) {
            message = BundleUtils.getMessage(CRSRACsConfigValidator.class, "MISSING_VERSION", BundleUtils.makeStringOutOfList(missingVersion));
            formattedMsg = ValidationUtil.getFormattedMessage(missingVersion, message);
            logger.log(Level.INFO, formattedMsg);
            Reporting.report(message);
            multipleValidationResult
                    .addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.MISSING_VERSION, missingVersion));
        }
        if (!missingHome.isEmpty()) {
            message =
                BundleUtils.getMessage(CRSRACsConfigValidator.class, "RACINSTANCE_MISSING_HOME", BundleUtils.makeStringOutOfList(missingHome));
            formattedMsg = ValidationUtil.getFormattedMessage(missingHome, message);
            logger.log(Level.INFO, formattedMsg);
            Reporting.report(message);
            multipleValidationResult
                    .addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.RACINSTANCE_MISSING_HOME, missingHome));
        }

        if (!missingHost.isEmpty()) {
            message =
                BundleUtils.getMessage(CRSRACsConfigValidator.class, "RACINSTANCE_MISSING_HOME", BundleUtils.makeStringOutOfList(missingHost));
            formattedMsg = ValidationUtil.getFormattedMessage(missingHost, message);
            logger.log(Level.INFO, formattedMsg);
            Reporting.report(message);
            multipleValidationResult
                    .addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.MISSING_HOST, missingHost));
        }
        
        if (!noInstances.isEmpty()) {
            message = BundleUtils.getMessage(CRSRACsConfigValidator.class, "NO_RACINSTANCE", BundleUtils.makeStringOutOfList(noInstances));
            formattedMsg = ValidationUtil.getFormattedMessage(noInstances, message);
            logger.log(Level.INFO, formattedMsg);
            Reporting.report(message);
            multipleValidationResult
                    .addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.NO_RACINSTANCE, noInstances));
        }

        
        // Any result already held, including entries carried over from the object check, returns
        // here without a SUCCESS entry.
        if (!multipleValidationResult.isEmpty()) {
            return multipleValidationResult;
        }

        message = " RAC configuration managed by CRS is valid ";
        logger.log(Level.FINE, message);
        multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null, null));
        return multipleValidationResult;
    }

    /**
     * Same gate as in the not-shared validator: true for the first FAILED entry whose reason is
     * not MISSING_VERSION.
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
