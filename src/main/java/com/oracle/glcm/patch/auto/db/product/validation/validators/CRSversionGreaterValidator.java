/*
 * Fails when the CRS cluster's version is behind a minimum version fixed at construction. validate
 * runs CRSObjectValidator first and returns its result on any failure. It then builds a fresh
 * result, compares the two versions as OiiiVersion objects, and adds either SUCCESS or a
 * CRS_VERSION_NOT_SUPPORTED failure.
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

import dbmodel.SystemInstance;
import dbmodel.db_crs.CRSCluster;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.oii.oiii.OiiiVersion;

/**
 * CRS version  Validators
 * CRS version must not be less than the input parameter.
 *
 */
public class CRSversionGreaterValidator implements IValidator {

    Logger logger = Logger.getLogger(CRSversionGreaterValidator.class.getName());
    /**
     * Minimum version supplied by the caller; used both in the comparison and as the argument of
     * the failure message.
     */
    private String strMinCRSversion = null;

    public CRSversionGreaterValidator(String strMinCRSversion) {
        this.strMinCRSversion = strMinCRSversion;
    }

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.FINE, "Invoking rule to ensure that CRS version is greater than " + strMinCRSversion);

        CRSObjectValidator crsObjectValidator = new CRSObjectValidator();
        crsObjectValidator.setClazz(CRSversionGreaterValidator.class);
        // On a pass this result is discarded and a new one is built below, so object-check entries
        // never appear in this validator's output.
        MultipleValidationResult crsObjectValidationResult = crsObjectValidator.validate(params);
        if (getFailureResult(crsObjectValidationResult)) {
            return crsObjectValidationResult;
        }
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        CRSCluster crs = (CRSCluster) systemInst.getTop();

        MultipleValidationResult multipleValidationResult = new MultipleValidationResult();

        // SUCCESS is chosen when the minimum does not report laterThan the cluster version; only a
        // minimum later than the cluster version fails. The cluster version is trimmed before
        // parsing.
        if (!new OiiiVersion(strMinCRSversion).laterThan(new OiiiVersion(crs.getVersion().trim()))) {
            logger.log(Level.FINE, "CRS version is greater than the minimum required version");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null, null));
            return multipleValidationResult;
        }
        String message = null;
        logger.log(Level.INFO, "Current CRS version is less than the minimum version required.");
        message = BundleUtils.getMessage(CRSversionGreaterValidator.class, "CRS_VERSION_NOT_SUPPORTED", strMinCRSversion);
        Reporting.report(message);
        // The failure carries no object list; its message names only the minimum version.
        multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.FAILED, DBValidationFailureReason.CRS_VERSION_NOT_SUPPORTED,
                null));
        return multipleValidationResult;
    }

    /**
     * Unlike the sibling validators, any FAILED entry, MISSING_VERSION included, stops validation
     * before crs.getVersion() is read.
     */
    private boolean getFailureResult(MultipleValidationResult multipleValidationResult) {
        for (ValidationResult validationResult : multipleValidationResult.getValidationResultList()) {
            if (validationResult.getStatus() == ValidationStatus.FAILED) {
                return true;
            }
        }
        return false;
    }
}
