/*
 * Checks that the requested homes or databases exist and, unless SIDB_ONLY is set, that the
 * cluster stack is running, and puts the outcome in a MultipleValidationResult. validate reads its
 * options from ValidationParam. When the home or database option is set it runs
 * checkHomeLocations, and only if that passes does it run checkClusterware. Error text builds up
 * in one StringBuilder that checkClusterware also writes to. removLock deletes the central
 * inventory's locks directory through a root command; it runs before the grid home lookup, inside
 * checkClusterware, and in a finally block, so it also runs after a check throws.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanEnv;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.BundleUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OCMConfigValidation implements IValidator {
    Logger logger = Logger.getLogger(OCMConfigValidation.class.getName());

    @Override
    public MultipleValidationResult validate(ValidationParam params) {

        boolean passed = true;
        StringBuilder message = new StringBuilder("");
        // The casts are unchecked. A null or empty ORACLE_HOMES list throws at the get(0) below,
        // before any check runs, and only the finally block's lock removal still happens.
        List<String> oracleHomes = (List<String>) params.get(ValidationParamKey.ORACLE_HOMES.ordinal());
        List<String> databases = (List<String>) params.get(ValidationParamKey.DATABASE.ordinal());
        // HOME_KEY_OPTION and DATABASE_KEY_OPTION are unboxed directly, so both must be present;
        // SIDB_ONLY is optional and defaults to false when absent.
        boolean ohOptionEnabled = (boolean) (params.get(ValidationParamKey.HOME_KEY_OPTION.ordinal()));
        boolean databaseOptionEnabled = (boolean) (params.get(ValidationParamKey.DATABASE_KEY_OPTION.ordinal()));
        boolean isSidbOnlyMode = false;

        if (params.get(ValidationParamKey.SIDB_ONLY.ordinal())!=null){
            isSidbOnlyMode = (boolean)(params.get(ValidationParamKey.SIDB_ONLY.ordinal()));
        }

        MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
        try {

            String oracleHome = oracleHomes.get(0);
            if (oracleHome != null) {
                oracleHome = PatchPlanUtils.removeFileSeperatorAtEnd(oracleHome);
            }
            String gridHome = "";
            // In SIDB_ONLY mode neither the loader nor the lock removal runs and gridHome stays
            // empty; the cluster check below is skipped in that mode too.
            if (!isSidbOnlyMode){
                ClusterInformationLoader crs = ClusterInformationLoader.getInstance();
                removLock();
                gridHome = crs.getGridHome();
            }
            if (ohOptionEnabled || databaseOptionEnabled) {
                if (!checkHomeLocations(ohOptionEnabled, databaseOptionEnabled, oracleHomes, databases)) {
                    DBValidationFailureReason reason = DBValidationFailureReason.INVALID_ORACLE_HOME;
                    // When both options are set, the database reason wins over the home reason.
                    if (databaseOptionEnabled) {
                        reason = DBValidationFailureReason.INVALID_DATABASE;
                    }
                    multipleValidationResult.addValidationResult(new ValidationResult(
                            ValidationResult.ValidationStatus.FAILED, reason, null));
                    // This summary line is added on top of the per-entry reports that
                    // checkHomeLocations already wrote.
                    message.append("ERROR: ").append("One of the specified Oracle Home locations is invalid. \n");
                    logger.info(message.toString());
                    passed = false;
                }
            }

            // The cluster check runs only after the home check passed, so a failing run holds
            // exactly one FAILED entry.
            if (passed && !isSidbOnlyMode) {
                passed = checkClusterware(gridHome, ohOptionEnabled, databaseOptionEnabled, message);
                if (!passed){
                    multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.CLUSTERHOME_NOT_RUNNIG, null));
                }
            }

            // A passing run gets a single SUCCESS entry; an exception from a check propagates
            // instead, after the finally block.
            if (passed) {
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
            } else {
                logger.log(Level.INFO, message.toString());
            }
        } finally {
            removLock();
        }
        return multipleValidationResult;
    }

    /**
     * Check if oracle home locations are valid
     */
    private boolean checkHomeLocations(boolean ohOptionEnabled, boolean databaseOptionEnabled,
            List<String> oracleHomes, List<String> databases) {
        boolean passed = true;

        // A home counts as valid if srvctl exists there as a regular file or if isGridHome accepts
        // it. Every home is checked, so each invalid one is reported rather than stopping at the
        // first.
        if (ohOptionEnabled) {
            for (final String oh : oracleHomes) {
                String srvctl = oh + File.separator + DBCommonPatchingConstants.SRVCTL_COMMAND;
                if (!new File(srvctl).isFile()
                        && !ClusterInformationLoader.isGridHome(oh)) {
                    Reporting.report(BundleUtils.getMessage(OCMConfigValidation.class, "INVALID_HOME_DB", "Oracle Home", oh));
                    passed = false;
                }
            }
        }

        if (databaseOptionEnabled) {
            // Database names are mapped to their homes; for databases only the srvctl file counts,
            // with no grid-home exception.
            HashMap<String, String> dbohMap = DBPatchingUtil.getDatabaseNames();
            for (Object dbname : databases) {
                String home = dbohMap.get(dbname);
                String srvctl = home + File.separator + DBCommonPatchingConstants.SRVCTL_COMMAND;
                if (!(new File(srvctl).isFile())) {
                    Reporting.report(BundleUtils.getMessage(OCMConfigValidation.class, "INVALID_HOME_DB", "Database", dbname));
                    passed = false;
                }
            }
        }

        // One newline closes the block of per-entry reports.
        if (!passed) {
            Reporting.report("\n");
        }
        return passed;
    }

    /**
     * Fails when the clusterware stack is not running and neither the home nor the database option is given.
     */
    private boolean checkClusterware(String gridHome, boolean ohOptionEnabled, boolean databaseOptionEnabled, StringBuilder message) {
        boolean passed = true;
        ClusterInformationLoader clusterInfoLoader = ClusterInformationLoader.getInstance();
        // The inventory locks are cleared again before the loader is asked for the stack type.
        removLock();
        ClusterInformationLoader.CrsType crstype = clusterInfoLoader.getCRSType();
        try {
            // Example: stack down and neither option set fails; stack down with the home option
            // set passes, because the named homes were checked instead.
            if (!(clusterInfoLoader.isStackRunning()) && !ohOptionEnabled && !databaseOptionEnabled) {
                // SOFTWARE_INSTALLATION_ONLY gets its own message; every other stack type gets
                // CRS_NOT_RUNNING.
                switch (crstype) {
                    case SOFTWARE_INSTALLATION_ONLY: {
                        message.append(BundleUtils.getMessage(OCMConfigValidation.class, "SOFTWARE_ONLY_WITH_OH"));
                        break;
                    }
                    default: {
                        message.append(BundleUtils.getMessage(OCMConfigValidation.class, "CRS_NOT_RUNNING"));

                    }
                }
                passed = false;
            }

            if (!passed) {
                Reporting.report(message.toString());
            }
        } catch (Exception e) {
            message.append(e.getMessage());
            passed = false;
        }
        return passed;
    }

    /**
     * Builds "rm -rf <central inventory>/locks" from the inventory pointer location and runs it as
     * root through GISystemCall.
     */
    private void removLock() {
        PatchPlanEnv env = PatchPlanner.getInstance().getOPlanEnv();
        String invPtrLoc = env.getInvPtrLocation();
        String ctrInvLoc = env.getCentralInvLoc( invPtrLoc );
        String invLocCommand = "rm -rf " + ctrInvLoc + File.separator + "locks";
        GISystemCall.process(invLocCommand, "root",null);
    }
}
