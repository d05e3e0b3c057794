/*
 * Checks that the system instance holds Oracle homes, that at least one has home type "crs", and
 * that each such home lists at least one host. The checks run in that order, and the first one
 * that fails reports a bundle message and returns a single FAILED result. Passing all three yields
 * one SUCCESS result.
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
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for the GIHome validation.
 */
public class GIHomeValidator implements IValidator {
    Logger logger = Logger.getLogger(GIHomeValidator.class.getName());
    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.FINE, "Invoking rule to check if the GIHomes exist and include the host details.");
        // Collects crs homes that have no hosts. It is typed as BaseClass so it can go to
        // makeStringOutOfList and into the result.
        List<BaseClass> list = new ArrayList<BaseClass>();
        // The system instance is read by the ordinal of SYSTEM_INST, so the caller must store it
        // there.
        SystemInstance systemInst = (SystemInstance)params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        List<? extends AbstractBaseTarget> homes = systemInst.getTargetsOfType(OracleHome.class);
        String message = null;
        MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
        if (homes == null || homes.isEmpty()) {
            logger.log(Level.FINE, "The system instance contains no homes.");
            message = BundleUtils.getMessage(GIHomeValidator.class, "NO_HOMES_IN_SYSTEM_INSTANCE");
            Reporting.report(message);
            multipleValidationResult.addValidationResult(
                         new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                                 DBValidationFailureReason.NO_HOMES_IN_SYSTEM_INSTANCE, null));
            return multipleValidationResult;
        }
        
        // Get the list of GI Homes.
        List<OracleHome> giHomes = new ArrayList<OracleHome>();
        for (AbstractBaseTarget abt : homes) {
            // Every target returned for the OracleHome type is cast to OracleHome.
            OracleHome home = (OracleHome) abt;
            // The comparison is exact and case-sensitive, so only the type "crs" counts as Grid
            // Infrastructure.
            if (home.getHomeType().equals("crs")) {
                logger.log(Level.FINEST, "Found GIHome at" + home.getPath());
                giHomes.add(home);
            }
        }

        //If there are no gi homes present, report the message.
        if (giHomes == null || giHomes.isEmpty()) {
                logger.log(Level.INFO, "The configuration contains no Grid Infrastructure homes. ");
                //there are no homes of the GIHome type.
                message = BundleUtils.getMessage(GIHomeValidator.class, "NO_GIVEN_HOMETYPE_HOMES_IN_SYSTEM_INSTANCE", "Grid Infrastructure");
                Reporting.report(message);
                multipleValidationResult.addValidationResult(
                             new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                                     DBValidationFailureReason.NO_GIVEN_HOMETYPE_HOMES_IN_SYSTEM_INSTANCE, null));
                return multipleValidationResult;
        }
        
        //For the list of GI, ensure that they have host set.
        for (OracleHome gihome : giHomes) { 
            List<Host> hosts = gihome.getHosts();
            if (hosts == null || hosts.isEmpty()) {
                logger.log(Level.FINE, "GIHome at path " + gihome.getPath() + " doesn't have the host information set.");
                list.add(gihome);
            }
        }
        //if the list of all GiHomes with no host info is not empty
        if (!(list == null || list.isEmpty())) {
            message = BundleUtils.getMessage(GIHomeValidator.class, "MISSING_HOST", BundleUtils.makeStringOutOfList(list));
            Reporting.report(message);
            logger.log(Level.INFO, message);
            // The FAILED result carries the homes without hosts as its payload.
            multipleValidationResult.addValidationResult(
                     new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                             DBValidationFailureReason.MISSING_HOST, list));
            return multipleValidationResult;
        } 
        // This text is only logged, not reported.
        message = " GIhome configuration is valid";
        logger.log(Level.FINE, message);
        multipleValidationResult.addValidationResult(
                 new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
        return multipleValidationResult;
    }        
}
