/*
 * Checks whether the cluster stack is running on hosts other than the local one, for a home of
 * type "crs", and records the outcome in one result collection held as a field. validate reads the
 * config graph from the params and takes the first "crs" home. It runs the remote check only when
 * that home is shared or the non-rolling option is "true". validateGIStatusOnRemote walks the
 * graph's hosts and uses isRemoteHost to compare each name with the local short host name. For
 * each remote host it asks ClusterInformationLoader for the stack status. The result field
 * accumulates across calls, and isRemoteHost can add its own failure entry to it.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.logging.Logger;

/**
 * RemoteGIStatusValidation class to validate Remote GI status
 */
public class RemoteGIStatusValidation implements IValidator {

    Logger logger = Logger.getLogger(RemoteGIStatusValidation.class.getName());

    private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        ConfigGraph configGraph = (ConfigGraph) params.get(
                ValidationParamKey.CONFIG_GRAPH.ordinal());
        List<Host> hostModelList = configGraph.getTargets(Host.class);
        List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
        // The break at the end of the body stops the loop after the first home whose type is
        // "crs". Other homes are skipped by the continue before reaching it, so with no "crs" home
        // the result stays empty.
        for (OracleHome oh : oracleHomes) {
	    if (!oh.getHomeType()
                    .equals("crs"))
                continue;
	    boolean isNonRolling = false;
            // The option arrives as a string, and an absent value means rolling mode. parseBoolean
            // yields true only for "true" in any letter case, so a value such as "yes" also counts
            // as rolling.
            if (params.get(ValidationParamKey.NONROLLING_OPTION.ordinal()) != null)
               isNonRolling = Boolean.parseBoolean((String) params.get(ValidationParamKey.NONROLLING_OPTION.ordinal()));

            // When the home is neither shared nor non-rolling, nothing is added to the result for
            // this home.
            if (oh.getIsShared() || isNonRolling) {
                boolean isValid = validateGIStatusOnRemote(params, oh, hostModelList);
                if (isValid) {
                    multipleValidationResult.addValidationResult(
                            new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, " Validation Successful"));
                } else {
		    String reason = null;
		    DBValidationFailureReason reasonCode = null;
		    // If the home is shared and the run is also non-rolling, the shared-home reason is the
		    // one reported.
		    if (oh.getIsShared()) { 
		        reason = " Shared GI home is running on Remote nodes.";
			reasonCode = DBValidationFailureReason.REMOTE_SHARED_GI_RUNNING;
		    } else { 
		        reason = " CRS running on remote node, can't execute in non rolling mode";
			reasonCode = DBValidationFailureReason.REMOTE_GI_RUNNING_NONROLLING;
		    }
                    multipleValidationResult.addValidationResult(
                        new ValidationResult(ValidationResult.ValidationStatus.FAILED, reasonCode, reason));
                }
            }
	    break;
        }

        return multipleValidationResult;
    }

    private boolean validateGIStatusOnRemote(ValidationParam params, OracleHome oh, List<Host> hosts) {
        boolean isValid = true;
        // The loop does not stop early, so every remote host is queried and each unknown status is
        // logged. A single host reporting CRS_RUNNING makes the whole check fail.
        for (Host host : hosts) {
            if (isRemoteHost(host)) {
                if (ClusterInformationLoader.getInstance().isStackRunningOnRemote(host.getName()).ordinal() == ClusterInformationLoader.ClusterStatus.CRS_RUNNING.ordinal()) {
                    isValid = false;
                } else {
                    // An unknown status counts as a pass and is only noted in the log.
                    if (ClusterInformationLoader.getInstance().isStackRunningOnRemote(host.getName()).ordinal() == ClusterInformationLoader.ClusterStatus.CRS_STATUS_UNKNOWN.ordinal()) {
                        logger.info("Note: Unable to check GI home status on remote node. While patching shared GI home, GI should not be running on remote nodes.");
                    }
                    logger.fine("Validation successful");
                }
            }
        }
        return isValid;
    }

    private boolean isRemoteHost(Host host) {
        boolean isRemoteHost = false;
        String currentHostName = null;
        try {
            // The local name is cut at the first dot, so a name like "a.b.c" becomes "a". The
            // comparison below is exact and case-sensitive.
            currentHostName = InetAddress.getLocalHost().getHostName();
            if (null != currentHostName && currentHostName.indexOf(".") != -1) {
                currentHostName = currentHostName.substring(0, currentHostName.indexOf("."));
            }
        } catch (IOException e) {
            // isRemoteHost runs once per host, so a lookup failure adds one such entry for every
            // host checked.
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                    DBValidationFailureReason.UNABLE_TO_DETECT_LOCALHOST, " Unable to detect local host information due to " +
                    e.getMessage()));
        }

        // After a failed lookup currentHostName stays null, so every host is treated as remote.
        if (!host.getName().equals(currentHostName))
            isRemoteHost = true;
        logger.info("isRemoteHost: " + isRemoteHost);
        return isRemoteHost;
    }
}
