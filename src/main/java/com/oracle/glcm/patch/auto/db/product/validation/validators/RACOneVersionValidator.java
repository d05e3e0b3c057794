package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.SkipTargetCookie;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.BundleUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult.ValidationStatus;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationUtil;
import com.oracle.glcm.patch.auto.db.product.SIPatchingContext;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.oii.oiii.OiiiVersion;

/**
 * Checks RACOne databases against the minimum version given at construction. A RACOne below the
 * minimum fails the rule only when it is the one thing left to patch; otherwise it is marked
 * don't-touch and the rule can still pass.
 */
public class RACOneVersionValidator implements IValidator {
    Logger logger = Logger.getLogger(RACOneVersionValidator.class.getName());

    private String strMinRACversion = null;

    public RACOneVersionValidator(String strMinRACversion) {
        this.strMinRACversion = strMinRACversion;
    }

    /*
     * This rule validates if the minimum version requirement for RACOne databases is satisified. The
     * minimum RAC version is specified via the rule instance.
     */
    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.FINE, "Invoking rule to ensure that RACOne version is greater than "
                + strMinRACversion);

        // Validate configuration
        CRSObjectValidator crsObjectValidator = new CRSObjectValidator();
        crsObjectValidator.setClazz(RACOneVersionValidator.class);
        MultipleValidationResult multipleValidationResult = crsObjectValidator.validate(params);

        // Failures from the CRS object check end this rule early, except MISSING_VERSION failures,
        // which are tolerated so this rule still runs and adds its own results.
        boolean returnStatus = getFailureResult(multipleValidationResult);

        if (returnStatus) {
            return multipleValidationResult;
        }

        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        ConfigGraph configGraph = (ConfigGraph)params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
        // The top of the system instance is assumed to be a CRSCluster; any other type makes this
        // cast throw.
        CRSCluster crs = (CRSCluster) systemInst.getTop();
        // Holds only the CRS, so that the NO_RAC failure below has an object to name.
        List<BaseClass> objlattice = new ArrayList<BaseClass>();
        objlattice.add(crs);

        List<RACDatabase> racs = crs.getDbRAC();

        String message = null;
        String formattedMessage = "";

        // Check if there are RACs and consequently the validation is
        // pertinent.
        if (racs != null && !racs.isEmpty()) {
            // Every RAC is checked for instances here, not only RACOnes, so a plain RAC with no
            // instances also fails this rule.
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

                // Returning here is what lets the version loop below iterate instance lists
                // without a null check.
                message = BundleUtils.getMessage(RACOneVersionValidator.class,
                        "NO_RACINSTANCE", BundleUtils.makeStringOutOfList(noInstances));
                multipleValidationResult.addValidationResult(new ValidationResult(
                        ValidationStatus.FAILED,
                        DBValidationFailureReason.NO_RACINSTANCE, noInstances));

                formattedMessage = ValidationUtil.getFormattedMessage(noInstances,
                        message);

                Reporting.report(message);

                // Log the error
                logger.log(Level.INFO, formattedMessage);

                // No point in continuing with this operation since we have no
                // instances to work with.
                return multipleValidationResult;
            }

            // Aggregate the instances that don't have a version (this
            // shouldn't happen)
            List<BaseClass> instMissingVersion = new ArrayList<BaseClass>();
            
            // Aggregate the RAC that have an instance which is older than the supported version
            List<BaseClass> wrongVersion = new ArrayList<BaseClass>();

            // Take the version of each RACOne from its first instance that has one.
            for (RACDatabase rac : racs) {
            	// Only databases whose type is exactly "racone" (case-sensitive) are
            	// version-checked; all other RACs pass this rule regardless of version.
            	if(!"racone".equals(rac.getDatabaseType())){
            		continue;
            	}
                List<RACDBInstance> racInsts = rac.getDbInstances();

                String verRAC = null;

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

                // Check if the version of the RAC is the least supported one.
                if (verRAC != null && new OiiiVersion(strMinRACversion).laterThan(new OiiiVersion(verRAC.trim()))) {
                    // check whether only this RACOne is to be patched
                    if(checkIfPatchingOnlyRACone(rac,racs,systemInst)){
                    	logger.log(Level.FINE, "Given RACOnes have a version that is not supported for RACOne only patching");
                        wrongVersion.add(rac);
                    }else{
                    	// The RACOne version is less than the minimum version
                        // and other targets are patched as well.
                        // Mark the database as "DONT TOUCH" so it is skipped
                        // during patching
                        dontPatchIncompatibleRACOneDB(rac, systemInst, configGraph);
                    }
                }
            }

            // Check if we have RAC that have instances that are missing
            // version(this should not happen)
            if (!instMissingVersion.isEmpty()) {
                // A missing-version failure takes precedence: wrongVersion is then not reported,
                // although RACOnes in the other branch may already have been marked don't-touch.
                message = BundleUtils.getMessage(RACOneVersionValidator.class,
                        "MISSING_VERSION",
                        BundleUtils.makeStringOutOfList(instMissingVersion));
                formattedMessage = ValidationUtil.getFormattedMessage(instMissingVersion, message);

                Reporting.report(message);

                // Log the error
                logger.log(Level.INFO, formattedMessage);
                multipleValidationResult.addValidationResult(new ValidationResult(
                        ValidationStatus.FAILED,
                        DBValidationFailureReason.MISSING_VERSION, instMissingVersion));
            }else if (!wrongVersion.isEmpty()) {
                message = BundleUtils.getMessage(RACOneVersionValidator.class,
                        "RAC_VERSION_NOT_SUPPORTED",
                        BundleUtils.makeStringOutOfList(wrongVersion));
                formattedMessage = ValidationUtil.getFormattedMessage(wrongVersion, message);

                Reporting.report(message);

                // Log the error
                logger.log(Level.INFO, formattedMessage);
                multipleValidationResult.addValidationResult(new ValidationResult(
                        ValidationStatus.FAILED,
                        DBValidationFailureReason.MISSING_VERSION, wrongVersion));
            }
            else {
                // Finally positive validation.
                logger.log(Level.FINE, "All RACs have a version greater than the minimum required version");
                logger.log(Level.FINE, "RAC version is greater or equal to " + strMinRACversion);
               
                // Also reached when no RAC is a RACOne, or when every old RACOne was marked
                // don't-touch.
                multipleValidationResult.addValidationResult(new ValidationResult(
                        ValidationStatus.SUCCESS, null, null));
            }

        } else {
            // Fail the validation if we don't have any RAC. This should never
            // happen unless the CRS
            // doesn't have any resources running out of it.
        	logger.log(Level.INFO, "The CRS does not have any RAC Databases running out of it.");
            // A null or empty RAC list fails with NO_RAC and names the CRS.
            message = BundleUtils.getMessage(RACOneVersionValidator.class, "NO_RAC",
                    	BundleUtils.makeStringOutOfList(objlattice));

            formattedMessage = ValidationUtil.getFormattedMessage(objlattice, message);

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
                if (validationResult.getFailureReason().equals(DBValidationFailureReason.MISSING_VERSION)) {
                    continue;
                }
                returnStatus = true;
                break;
            }
        }

        return returnStatus;
    }

    @SuppressWarnings("unchecked")
    private void dontPatchIncompatibleRACOneDB(RACDatabase racDB, SystemInstance config, ConfigGraph configGraph) {
        // add DONTTOUCH cookie to incompatible racOne
        // so they should be skipped during patching
        SIPatchingContext context = new SIPatchingContext(config, configGraph, false);
        // Marks the database don't-touch through a patching context built over this system
        // instance and graph, so patching passes it over while the other targets go ahead.
        context.dontTouchRacDatabase(racDB);
    }
    
    /*
     * returns true if the CRS, all of its HAS and all databases other than the
     * given RACOne are marked to be skipped, i.e. only the given RACOne is to be
     * patched.
     */
     private boolean checkIfPatchingOnlyRACone(RACDatabase racOne, List<RACDatabase> allDBs, SystemInstance config){

         boolean checkIfPatchingOnlyRACone = true;
         // Exactly one CRSCluster is required. The assert only fires when assertions are enabled,
         // so the explicit check below enforces the rule in every run.
         List<CRSCluster> crss = config.getTargetsOfType(CRSCluster.class);
         assert(crss.size() == 1);
         if (crss.size() != 1) {
             throw new IllegalStateException("Found none or more than one CRSCluster objects in the systemInstance: " + crss);
         }
         CRSCluster crs = crss.get(0);
         logger.fine("Checking CRSCluster: " + crs);
         // If the CRS itself is not skipped, it will be patched, so the RACOne is not alone and
         // the result is false.
         if (crs.getProperty(SkipTargetCookie.class) != null) {
             // A null HAS list counts as no HAS. Any HAS without the skip cookie means something
             // else is patched.
             ListIterator hasListIterator = nullToEmpty(crs.getHAS()).listIterator();
             while(hasListIterator.hasNext()) {
            	 HAS has =((HAS)hasListIterator.next());
                 logger.fine("Not going to touch HAS: " + has);
                 if (!(has.getProperty(SkipTargetCookie.class) != null)){
                	 checkIfPatchingOnlyRACone = false;
                	 break;
                 }
             }
             Iterator<RACDatabase> iter = allDBs.iterator();
             while(iter.hasNext()) {
                 RACDatabase rac = iter.next();
                 // The given RACOne is matched by identity. Every other database in the list,
                 // RACOne or not, must carry the skip cookie.
                 if (rac == racOne || rac.getProperty(SkipTargetCookie.class) != null){
                 }else{
                	 checkIfPatchingOnlyRACone = false;
                	 break;
                 }
             }
         }else{
        	 checkIfPatchingOnlyRACone = false;
         }
         return checkIfPatchingOnlyRACone;
    }

    /**
     * Returns an immutable empty list for null, so callers must not modify the result.
     */
    private <T> List<T> nullToEmpty(List<T> in)  {
        if(in == null) {
            return Collections.emptyList();
        }
        return in;
    }

}
