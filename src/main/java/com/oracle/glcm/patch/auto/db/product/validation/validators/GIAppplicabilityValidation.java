/*
 * Decides whether the installer and Grid Infrastructure on this system are recent enough for
 * automated patching. For each home in ORACLE_HOMES, validate first compares the OUI version
 * against 11.2.0.2.0. It then asks checkApplicableForGIPatching whether cluster information loads,
 * the system is a grid environment, and its CRS version meets the same minimum. The first failing
 * check ends the loop and becomes the only result; a single SUCCESS is added only if every home
 * passes. Each call to checkApplicableForGIPatching also removes the central inventory's locks
 * directory as root.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.BundleUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.sysman.oii.oiii.OiiiVersion;

/**
 *  ------------------------------------------------------------------------
 *           |  Grid Infrastructure (CRS) Version check  |
 *           -------------------------------------------------------
 *           |                |                |                   |
 *           |      CRS       |     CRS        |                   |
 *           |     SUPPORTED  |     UNSUPPORTED|      GI Not       |
 *           |                |                |    Detected on    |
 *           |                |                |   Current System  |
 *           -------------------------------------------------------
 *   OUI Ver |                |                |                   |
 *           | CONTINUE       |                |                   |
 *   SUPP-    With GI patching|   ABORT        |      ABORT        |
 *   ORTED   |                |                |                   |
 *           |                |                |                   |
 *   -------------------------------------------------------------------------
 *           |                |                |                   |
 *   OUI     |   ABORT        |   ABORT        |     ABORT         |
 *   UNSUPP- |                |                |                   |
 *   ORTED   |                |                |                   |
 *           |                |                |                   |
 *   -------------------------------------------------------------------------
 *
 */


public class GIAppplicabilityValidation implements IValidator {
    Logger logger = Logger.getLogger(GIAppplicabilityValidation.class.getName());

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        // Both values are read by ValidationParamKey ordinal, and the home list must be non-null
        // for the loop.
        List<String> oracleHomes = (List<String>)params.get(ValidationParamKey.ORACLE_HOMES.ordinal());
        String invPtrLoc = (String)params.get(ValidationParamKey.INV_PTR_LOC.ordinal());
        MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
        for (String oh : oracleHomes) {
            if (oh != null) {
                // Trailing separators are stripped so the path in messages and results has one
                // form. A null entry skips this step and still goes on to the checks.
                oh = PatchPlanUtils.removeFileSeperatorAtEnd(oh);
            }
            // The OUI version comes from OUIDriver rather than from the home, so every iteration
            // compares the same installer version.
            if (isOUIVersionBelowRequired(oh)) {
                String str = BundleUtils.getMessage(GIAppplicabilityValidation.class, "OPATCHAUTO_OUI_MIN_VERSION", oh);
                Reporting.report(str);
                logger.log(Level.INFO, str);
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                        DBValidationFailureReason.OUI_NOT_COMPATIBLE, oh));
                // Returning here skips the grid check for this home and all later homes.
                return multipleValidationResult;
            }
            ValidationResult validationResult = checkApplicableForGIPatching(oh, invPtrLoc);
            if (validationResult.getStatus().equals(ValidationResult.ValidationStatus.FAILED)) {
                multipleValidationResult.addValidationResult(validationResult);
                return multipleValidationResult;
            }
        }
        multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
        return multipleValidationResult;
    }


    /*****************************************************************************************************
     *   purpose -
     *             1. check if the OUI version is compatible for the run of the framework
     *   returns -  true  if OUI version is not compatible
     *              false if OUI version is compatible
     *******************************************************************************************************/
    private boolean isOUIVersionBelowRequired(String oh) {
        String minVer = "11.2.0.2.0";
        OiiiVersion desiredVer = new OiiiVersion(minVer);
        // For example, an installer version of 11.2.0.1.0 leaves the minimum later than the
        // current version, so this returns true and validation fails.
        OiiiVersion curOUIVer = new OiiiVersion(OUIDriver.getOUIVersion());
        return desiredVer.laterThan(curOUIVer);
    }
    
    /******************************************************************************************************
     *   purpose -   Check if the framework is applicable to the Grid Infrastructure patching.
     *                 returns -  a SUCCESS result if Grid Infrastructure is detected and its version is supported
     *                            a FAILED result otherwise
     *******************************************************************************************************/
    private ValidationResult checkApplicableForGIPatching(String oh, String invPtrLoc) {
        // Stays null when getInstance throws; the code after the finally block uses that to tell
        // that loading failed.
        ClusterInformationLoader ins = null;
        String minVer = "11.2.0.2.0";
        OiiiVersion desiredVer = new OiiiVersion(minVer);
        ValidationResult validationResult = null;
        try{
            ins = ClusterInformationLoader.getInstance();
        }catch (Throwable t){
            String message = BundleUtils.getMessage(GIAppplicabilityValidation.class, "NO_CRS");
            Reporting.report(message);
            validationResult =new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                    DBValidationFailureReason.NO_CRS, oh);
            logger.log(Level.FINE, "Throwable occured: "+t.getMessage());
         
        } finally {
           // Removes the locks directory of the central inventory.
            String ctrInvLoc = PatchPlanner.getInstance().getOPlanEnv().getCentralInvLoc(invPtrLoc);
            String invLocCommand = "rm -rf " + PatchActionUtil.quoteForShell(ctrInvLoc + File.separator + "locks");
            GISystemCall.process(invLocCommand, "root", null);
        }
        // Returns the NO_CRS failure built in the catch block.
        if (ins == null) {
            return validationResult;
        }
        if (ins.isGridEnv()) {
            try{
                // The stack's running state is passed to getCrsVersion, which reports the CRS
                // version string parsed below.
                String crsVer = ins.getCrsVersion(ins.isStackRunning());
                OiiiVersion crsCompVer = new OiiiVersion(crsVer);
                // A CRS version such as 11.2.0.1.0 is earlier than the minimum and fails with
                // CRS_VERSION_NOT_SUPPORTED.
                if (desiredVer.laterThan(crsCompVer)) {
                    String str = BundleUtils.getMessage(GIAppplicabilityValidation.class,
                                                        "OPATCHAUTO_CRS_MIN_VERSION", crsVer);
                    logger.log(Level.INFO, str);
                    Reporting.report(str);
                    validationResult =new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                            DBValidationFailureReason.CRS_VERSION_NOT_SUPPORTED, oh);
                    return validationResult;
                } 
            }catch (Throwable t){
                String message = BundleUtils.getMessage(GIAppplicabilityValidation.class, "NO_CRS");
                Reporting.report(message);
                validationResult =new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                        DBValidationFailureReason.NO_CRS, oh);
                logger.log(Level.FINE, "Throwable occured: "+t.getMessage());
            }
            // validationResult is null only when the version check passed without an exception,
            // which yields SUCCESS.
            return validationResult==null?new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null):validationResult;
        }
        // Reached when cluster information loaded but the system is not a grid environment. The
        // user sees the NO_CRS bundle message, while the log gets this fixed English text.
        StringBuilder str = new StringBuilder("Grid Infrastructure NOT detected on current system.");
        String message = BundleUtils.getMessage(GIAppplicabilityValidation.class, "NO_CRS");
        Reporting.report(message);
        logger.log(Level.INFO, str.toString());
        validationResult = new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                DBValidationFailureReason.NO_CRS, oh);
        return validationResult;
    }  
}
