/*
 * Fails validation when any RAC database in the system instance has a Data Guard status containing
 * "logical standby", ignoring case. It collects every such database, reports one message naming
 * them all, and returns a single FAILED result carrying them; otherwise it returns a single
 * SUCCESS result.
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
import dbmodel.db_crs.RACDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RAC validator
 * Patching is not supported on a RAC database that is a logical standby; the role is read
 * from the Data Guard status as DBCommandUtils.isPhysicalStandbyDatabase does.
 */
public class CRSLogicalStandbyNotUsedValidator implements IValidator {

    Logger logger = Logger.getLogger(CRSLogicalStandbyNotUsedValidator.class.getName());

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.FINE, "Invoking rule to ensure that no RAC database is a logical standby.");
        MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
        // The instance is read from the slot at SYSTEM_INST's ordinal, so the caller must have
        // stored a SystemInstance there, or the cast throws.
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());

        List<BaseClass> logicalStandbys = new ArrayList<BaseClass>();
        for (RACDatabase rac : systemInst.getTargetsOfType(RACDatabase.class)) {
            String dataGuardStatus = rac.getDataguardStatus();
            // A null status counts as not a logical standby; matching is a substring test after
            // lower-casing, so "Logical Standby" becomes "logical standby" and matches.
            if (dataGuardStatus != null && dataGuardStatus.toLowerCase().contains("logical standby")) {
                logger.log(Level.FINE, "The RAC database " + rac.getName() + " is a logical standby.");
                logicalStandbys.add(rac);
            }
        }
        // Every offending database is gathered before failing, so the message lists all of them
        // rather than only the first.
        if (!logicalStandbys.isEmpty()) {
            String message = BundleUtils.getMessage(CRSLogicalStandbyNotUsedValidator.class, "LOGICAL_STANDBY",
                BundleUtils.makeStringOutOfList(logicalStandbys));
            // The same message goes to the log at INFO and to the user-facing report.
            logger.log(Level.INFO, ValidationUtil.getFormattedMessage(logicalStandbys, message));
            Reporting.report(message);
            multipleValidationResult.addValidationResult(
                new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.LOGICAL_STANDBY, logicalStandbys));
            // Returning here keeps the result from holding both a FAILED and a SUCCESS entry.
            return multipleValidationResult;
        }
        logger.log(Level.FINE, "No RAC database is a logical standby.");
        // Success carries no failure reason and no list of targets.
        multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null, null));
        return multipleValidationResult;
    }
}
