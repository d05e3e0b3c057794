/*
 * Checks that homes of one home type in the system instance exist, that each lists a host, and
 * that none spans several hosts. validate filters the instance's Oracle homes by the type given to
 * the constructor, then runs the host check and the shared check in turn. The first failing step
 * reports a bundle message, logs a version formatted by ValidationUtil, and returns a single
 * FAILED result carrying the homes at fault. Passing every step yields one SUCCESS result.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.db.framework.validation.BundleUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationUtil;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This HomeNotSharedValidator is responsible for the GIHome or RACHome validation.
 * 1, ensure the presence of at least one home. 
 * 2, ensures all homes are connected to at least one host. 
 * 3, ensures all homes are not shared.
 */
public class HomeNotSharedValidator implements IValidator {
    Logger logger = Logger.getLogger(HomeNotSharedValidator.class.getName());
    /**
     * The constructor replaces this value on every construction; it is matched exactly against
     * each home's type.
     */
    String homeType="crs";
    /**
     * Supplies the readable type name for the no-homes message; entries exist only for "crs" and
     * "rac".
     */
    Map<String, String> descriptionMap = new HashMap<String, String>();
    public HomeNotSharedValidator(String homeType) {
        this.homeType=homeType;
        descriptionMap.put("crs", "Grid Infrastructure ");        
        descriptionMap.put("rac", "RAC Database ");
    }
    
    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.FINE, "Invoking rule to ensure that the homes of the given type are not shared.");
        String message = null;
        SystemInstance systemInst = (SystemInstance)params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
        // Read by SYSTEM_INST ordinal, so the caller must store a SystemInstance there.
        List<? extends AbstractBaseTarget> homes = systemInst.getTargetsOfType(OracleHome.class);
        if (homes == null || homes.isEmpty()) {
            logger.log(Level.INFO, "The system instance contains no homes.");
            message = BundleUtils.getMessage(HomeNotSharedValidator.class, "NO_HOMES_IN_SYSTEM_INSTANCE");
            Reporting.report(message);
            multipleValidationResult.addValidationResult(
                         new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                                 DBValidationFailureReason.NO_HOMES_IN_SYSTEM_INSTANCE, null));
            return multipleValidationResult;
        }
        
        // Filter out the homes based on its type.
        List<OracleHome> homesOfGivenType = new ArrayList<OracleHome>();
        for (AbstractBaseTarget abt : homes) {
            OracleHome home = (OracleHome) abt;
            // The match is exact and case-sensitive, so "CRS" does not count as "crs".
            if (home.getHomeType().equals(homeType)) {
                logger.log(Level.FINEST, "Found home of type " + homeType + "  at" + home.getPath());
                homesOfGivenType.add(home);
            }
        }
        
        //If there are no homes present, report the message.
        if (homesOfGivenType == null || homesOfGivenType.isEmpty()) {
                logger.log(Level.INFO, "The configuration contains no home of type "+homeType);
                //there are no homes of the given type.
                message = BundleUtils.getMessage(HomeNotSharedValidator.class, "NO_GIVEN_HOMETYPE_HOMES_IN_SYSTEM_INSTANCE", descriptionMap.get(homeType));
                Reporting.report(message);
                multipleValidationResult.addValidationResult(
                             new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                                     DBValidationFailureReason.NO_GIVEN_HOMETYPE_HOMES_IN_SYSTEM_INSTANCE, null));
                return multipleValidationResult;
        }
        
        List<BaseClass> missingHost = new ArrayList<BaseClass>();
        //For the list of gi/rac homes, ensure that they have host set.
        for (OracleHome gihome : homesOfGivenType) { 
            List<Host> hosts = gihome.getHosts();
            if (hosts == null || hosts.isEmpty()) {
                logger.log(Level.FINE, "Home at path " + gihome.getPath() + " doesn't have the host information set.");
                missingHost.add(gihome);
            }
        }
        
        //if the list of all GI/RAC Homes with no host info is not empty
        if (!(missingHost == null || missingHost.isEmpty())) {
            message = BundleUtils.getMessage(HomeNotSharedValidator.class, "MISSING_HOST", BundleUtils.makeStringOutOfList(missingHost));
            // The user sees the bundle message, while the log gets the version formatted with the
            // home list.
            String formattedMessage = ValidationUtil.getFormattedMessage(missingHost, message);
            Reporting.report(message);
            logger.log(Level.INFO, formattedMessage);
            multipleValidationResult.addValidationResult(
                     new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                             DBValidationFailureReason.NO_GIVEN_HOMETYPE_HOMES_IN_SYSTEM_INSTANCE, missingHost));
            return multipleValidationResult;
        } 
        //if a home is connected to multiple hosts, then the home is shared.
        List<BaseClass> sharedHome = new ArrayList<BaseClass>();
        // Runs only after every home has at least one host, so a size other than one here means
        // two or more hosts. For example, a home on node1 and node2 counts as shared.
        for (OracleHome gihome : homesOfGivenType) { 
            List<Host> hosts = gihome.getHosts();
            if (hosts.size()!=1) {
                logger.log(Level.FINE, "Home at path " + gihome.getPath() + " is shared.");
                sharedHome.add(gihome);
            }
        }
        
        if (!(sharedHome == null || sharedHome.isEmpty())) {
            logger.log(Level.INFO, "One or more homes in this configuration are shared");
            message = BundleUtils.getMessage(HomeNotSharedValidator.class, "HOMES_SHARED", BundleUtils.makeStringOutOfList(sharedHome));
            String formattedMessage = ValidationUtil.getFormattedMessage(sharedHome, message);
            Reporting.report(message);
            logger.log(Level.INFO, formattedMessage);
            
            // The result carries every shared home found, not just the first.
            multipleValidationResult.addValidationResult(
                     new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                             DBValidationFailureReason.HOMES_SHARED, sharedHome));
            return multipleValidationResult;
        } 
        
        
        
        // This text is only logged at FINE.
        message = "Ensures that home of the give home type is not shared.";
        logger.log(Level.FINE, message);
        multipleValidationResult.addValidationResult(
                 new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
        return multipleValidationResult;
    }        
}
