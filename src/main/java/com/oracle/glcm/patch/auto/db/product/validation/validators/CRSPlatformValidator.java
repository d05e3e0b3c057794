/*
 * Checks that every Oracle home of the system instance's top target carries a recognized ARU
 * platform id and that all of them share one id. validate reads the SystemInstance from the
 * parameters and fails at once with CRS_NO_HOME when there are no homes. Otherwise it sorts each
 * home into at most one of three lists: id missing, id not accepted by ValidPlatforms, or id
 * differing from the first valid one. Each non-empty list yields one FAILED result and one message
 * line, and the lines are reported together. SUCCESS is returned only when all three lists are
 * empty.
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
import com.oracle.glcm.patch.auto.db.product.validation.data.ValidPlatforms;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CRS Cluster validators
 * 1.  All homes managed by same must have the same platform
 * 1.1  Platform id has to be one of the supported ids
 */
public class CRSPlatformValidator implements IValidator {

    /**
     * Per-instance logger; FINE entries trace the decision for each home, and INFO carries the
     * no-home message.
     */
    Logger logger = Logger.getLogger(CRSPlatformValidator.class.getName());

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.FINE, "Ensuring that all the homes have the same platform and the ARUid is one of the recognized ARUids.");

        // The system instance is looked up by the ordinal of SYSTEM_INST, so the caller must have
        // stored it at that index; the cast throws if a different type is stored there.
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        AbstractBaseTarget crs = systemInst.getTop();
        // Single-element list holding the top target, used only as the argument of the CRS_NO_HOME
        // message.
        List<BaseClass> list = new ArrayList<BaseClass>();
        list.add(crs);
        List<OracleHome> homes = systemInst.getAllHomes();

        String message = null;
        String formattedMsg = null;
        MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
        // Null and empty are treated alike; the FAILED result names the top target, and none of
        // the per-home checks run.
        if (homes == null || homes.isEmpty()) {
            logger.log(Level.FINE, " CRS " + crs + "does not have any home ");

            message = BundleUtils.getMessage(this.getClass(), "CRS_NO_HOME", BundleUtils.makeStringOutOfList(list));
            StringBuffer buffer = new StringBuffer();
            buffer.append("\n    ").append(message).append("\n      " + crs);
            message = buffer.toString();
            Reporting.report(message);
            logger.log(Level.INFO, message);
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.CRS_NO_HOME, crs));
            return multipleValidationResult;
        }
        //each home should have the same platform id
        String crsPlatform = null;
        String platform = null;
        List<BaseClass> missingPlatform = new ArrayList<BaseClass>();
        List<BaseClass> invalidPlatform = new ArrayList<BaseClass>();
        List<BaseClass> unequalPlatform = new ArrayList<BaseClass>();
        // Each home lands in at most one list because every failing branch continues. Example with
        // ids "", A, A, B where A and B are both valid: the first home goes to missingPlatform,
        // the second sets crsPlatform to A, the third matches, and the fourth goes to
        // unequalPlatform. The home that sets the reference is never flagged itself, so with A, B,
        // B only the two B homes are reported.
        for (OracleHome home : homes) {
            platform = home.getARUId();
            // Whitespace-only ids count as missing, not as invalid.
            if (platform == null || platform.trim().length() == 0) {
                logger.log(Level.FINE, "ARU_ID info missing for home at path " + home.getPath());
                //platform id is missing
                missingPlatform.add(home);
                continue;
            }
            if (!ValidPlatforms.isValid(platform)) {
                logger.log(Level.FINE, "ARU_ID for home at path " + home.getPath() + " is not a valid ARU_ID.");
                invalidPlatform.add(home);
                continue;
            }
            if (crsPlatform == null) {
                // The first valid id becomes the reference for every later home and is stored
                // trimmed.
                crsPlatform = platform.trim();
                continue;
            }
            // compareTo returns 0 only for identical strings, so the match is exact and
            // case-sensitive.
            if (crsPlatform.compareTo(platform) != 0) {
                logger.log(Level.FINE, "ARU_ID for the homes in this crs cluster are not equal. ");
                unequalPlatform.add(home);
            }
        }

        // Collects the localized messages, each prefixed with ten spaces, for a single report; the
        // per-object text built by getMessage goes only to the FINE log.
        StringBuilder errorStr = new StringBuilder();
        if (!missingPlatform.isEmpty()) {
            message = BundleUtils.getMessage(CRSPlatformValidator.class, "ARU_ID_NOT_SET", BundleUtils.makeStringOutOfList(missingPlatform));
            formattedMsg = getMessage(missingPlatform, message);
            errorStr.append("          " + message);
            multipleValidationResult
                    .addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.ARU_ID_NOT_SET, missingPlatform));
            logger.log(Level.FINE, "Missing platform =" + formattedMsg);
        }

        if (!invalidPlatform.isEmpty()) {
            message = BundleUtils.getMessage(CRSPlatformValidator.class, "INVALID_PLATFORM", BundleUtils.makeStringOutOfList(invalidPlatform));
            formattedMsg = getMessage(invalidPlatform, message);
            errorStr.append("          " + message);
            multipleValidationResult
                    .addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.INVALID_PLATFORM, invalidPlatform));
            logger.log(Level.FINE, "Invalid platform =" + formattedMsg);
        }

        if (!unequalPlatform.isEmpty()) {
            message = BundleUtils.getMessage(CRSPlatformValidator.class, "UNEQUAL_PLATFORM", BundleUtils.makeStringOutOfList(unequalPlatform));
            formattedMsg = getMessage(unequalPlatform, message);
            errorStr.append("          " + message);
            multipleValidationResult
                    .addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.UNEQUAL_PLATFORM, unequalPlatform));
            logger.log(Level.FINE, "unequal platform =" + formattedMsg);
        }
        logger.log(Level.FINE, " CRSplatformValid result =" + errorStr.toString());
        // Any of the three FAILED results makes this non-empty, so failures are reported once and
        // SUCCESS is never added alongside them.
        if (!multipleValidationResult.isEmpty()) {
            Reporting.report(errorStr.toString());
            return multipleValidationResult;
        }
        message = " All CRS homes have the same platform ARUid and this ARUid is valid";
        logger.log(Level.FINE, message);
        multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null, null));
        return multipleValidationResult;
    }

    /**
     * Method is used to format the return message
     * @param list  - list of failed objects
     * @param message - prepared message
     * @return formatted message
     */
    private String getMessage(List<? extends BaseClass> list, String message) {
        // Puts the message on its own indented line, then appends one further-indented line per
        // object using its toString; an empty list yields just the message line.
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n    ").append(message);
        if (list == null || list.isEmpty()) {
            message = buffer.toString();
        }
        for (BaseClass obj : list) {
            buffer.append("\n      " + obj);
        }
        return buffer.toString();
    }
}
