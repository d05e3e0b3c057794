/*
 * Checks that the opatch tool reports identical version output in every home that shares a patch
 * target version group, across local and remote hosts. validate skips the check for generate-step
 * or SHARD runs, for a topology with exactly one home, and when PatchTargetFilter finds no groups.
 * Otherwise it runs "opatch version" in each home whose group has more than one member. Local
 * homes run one after another through GISystemCall; each remote host gets one thread, and its
 * results come back through notifyResult. Outputs go into opatchOutPutMap and failures into the
 * shared multipleValidationResult. After all threads join, any FAILED entry ends the run; if there
 * is none, each home's output is compared with that of its group's reference home.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.PatchTargetFilter;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.utils.remote.IRemoteCommandResult;
import com.oracle.glcm.patch.auto.db.utils.remote.RemoteCommandExecutor;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class OPatchVersionValidator implements IValidator , IRemoteCommandResult{

    private static final String OPATCH_DEBUG = "OPATCH_DEBUG";
    private static final String VERSION = "version";
    private static final String OPATCH = "opatch";
    private static final String OPATCH_FOLDER = "OPatch";
    /**
     * Maps a home to its raw opatch stdout. Both the local loop and the remote threads calling
     * notifyResult write to it, hence the concurrent map.
     */
    private Map<Home, String> opatchOutPutMap = new ConcurrentHashMap<Home, String>();
    /**
     * Collects early SUCCESS exits, local and remote failures, and the final comparison verdict;
     * validate returns this same instance.
     */
    private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
    private Logger logger = Logger.getLogger(OPatchVersionValidator.class.getName());
    /**
     * Threads are only created during the host loop and are all started and joined together in
     * startRemoteExecution.
     */
    private List<Thread> remoteHandlers = new ArrayList<>();
    /**
     * Stays null until PatchTargetFilter.filter runs in validate; isHomeNeedsToValidated and
     * findVersionOfHome read it, so they work only after that assignment.
     */
    private Map<String, List<Home>> versionToHomeMap = null;

    @Override
    public MultipleValidationResult validate(ValidationParam params) {

        // GENERATE_STEP_OPTION is unboxed directly and must be present; SHARD is optional and
        // defaults to false.
        boolean isGenerateStep = (boolean) params.get(ValidationParamKey.GENERATE_STEP_OPTION.ordinal());
        boolean isShard = false;

        if (params.get(ValidationParamKey.SHARD.ordinal()) != null) {
            isShard = (boolean) params.get(ValidationParamKey.SHARD.ordinal());
        }
        if (isGenerateStep || isShard) {
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "Validation not required"));
            return multipleValidationResult;
        }

        ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());

        Topology topology = (Topology) params.get(ValidationParamKey.TOPOLOGY.ordinal());

        // A single home leaves nothing to compare against, so the check passes at once.
        if (topology.getHomes() != null && topology.getHomes().size() == 1) {
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "Validation not required"));
            return multipleValidationResult;
        }

        PatchTargetFilter patchTargetFilter = new PatchTargetFilter();
        // Targets to be patched, grouped by version
        versionToHomeMap = patchTargetFilter.filter(topology, configGraph);
        if (versionToHomeMap.isEmpty()) {
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "Validation not required"));
            return multipleValidationResult;
        }


        // Each host either adds local outputs right away or queues one remote thread. An
        // OPatchAutoException is only logged, so that host's homes may have no output and are left
        // out of the comparison.
        Set<Host> hosts = topology.getHosts();
        Iterator<Host> itr = hosts.iterator();
        while (itr.hasNext()) {
            Host host = itr.next();

            try {
                if (host.isRemote()) {
                    findOpatchVersionOnRemoteHost(host);
                } else {
                    findOpatchVersionOnLocalHost(host);
                }
            } catch (OPatchAutoException e) {
                logger.warning("OPatchAutoException: " + e.getMessage());
            }
        }
        // Must run before results are read, because remote outputs and failures arrive only while
        // these threads run.
        startRemoteExecution();

        // A FAILED entry from either a local command or a remote callback returns before any
        // version comparison.
        if (!multipleValidationResult.isEmpty()) {
            List<ValidationResult> resultList = multipleValidationResult.getValidationResultList();
            for (ValidationResult result : resultList) {
                if (result.getStatus() == ValidationResult.ValidationStatus.FAILED) {
                    // if validation already failed, no need go for further execution. Return it back to caller
                    return multipleValidationResult;
                }
            }
        }
        // Reference home for each version
        Map<String, Home> opatchReferenceHomeList = patchTargetFilter.findReferenceOpatchHome(versionToHomeMap, findCurrentOpatchHome(topology));
        verifyOpatchVersions(opatchReferenceHomeList);
        return multipleValidationResult;
    }

    private void startRemoteExecution() {
        // start all remote threads and wait for them to finish
        for (Thread t : remoteHandlers) {
            t.start();
        }
        for (Thread t : remoteHandlers) {
            try {
                t.join();
            } catch (InterruptedException e) {
                logger.warning("InterruptedException: " + e.getMessage());
            }
        }
    }

    private void verifyOpatchVersions(Map<String, Home> opatchReferenceHomeList) {

        // No collected output, or no reference homes, counts as SUCCESS.
        if (opatchOutPutMap.isEmpty()) {
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "No target to verify"));
        } else if (opatchReferenceHomeList.isEmpty()) {
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "No target to verify"));
        } else {
            // Only homes that produced output are compared; homes whose command never ran or
            // failed are not in this set.
            Set<Home> homeList = opatchOutPutMap.keySet();
            List<Home> failedHomes = new ArrayList<>();

            Iterator<Home> itr = homeList.iterator();
            String versionToCompare = null;
            while (itr.hasNext()) {
                Home home = itr.next();

                //Find Corresponding Reference Version
                versionToCompare = findVersionToCompare(opatchReferenceHomeList, home);

                //Opatch version for each target which needs to be validated
                String opatchVersion = opatchOutPutMap.get(home);
                // Because compareString treats null as a match, a home in no group, or whose
                // reference home produced no output, passes.
                if (!compareString(versionToCompare, opatchVersion)) {
                    failedHomes.add(home);
                }
            }

            if (failedHomes.isEmpty()) {
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "All opatch version verified successfully"));
            } else {
                // Every mismatching home is reported with its host and location, but only one
                // FAILED result is added for all of them.
                Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchVersionValidator.execution.failed", new Object[0]));
                for (Home home : failedHomes) {
                    Reporting.report("Host:" + home.getHost().getHost() + ", Home:" + home.getLocation() + "\n");
                }
                ValidationResult validationResult = new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.OPATCH_VERSION_CHECK_FAILED, "Different opatch version");
                multipleValidationResult.addValidationResult(validationResult);
            }

        }
    }

    /**
     * Two-step lookup: the home gives its version group key, the key gives the reference home, and
     * that home gives its recorded output. The result is null when the home is in no group.
     */
    private String findVersionToCompare(Map<String, Home> opatchReferenceHomeList, Home home) {
        String versionToCompare = null;
        String homeVersion = findVersionOfHome(home);
        if (homeVersion != null) {
            Home referenceHome = opatchReferenceHomeList.get(homeVersion);
            versionToCompare = opatchOutPutMap.get(referenceHome);
        }
        logger.finest("Version to compare for home: " + home.getLocation() + " in host:" + home.getHost().getHost() + "=" + versionToCompare);
        return versionToCompare;
    }

    /**
     * Linear search over the groups; the first group whose list contains the home decides.
     */
    private String findVersionOfHome(Home home) {
        String homeVersion = null;
        Set<String> versionList = versionToHomeMap.keySet();
        Iterator<String> itr = versionList.iterator();
        String version = null;
        while (itr.hasNext()) {
            version = itr.next();
            List<Home> homeList = versionToHomeMap.get(version);
            if (homeList.contains(home)) {
                homeVersion = version;
                break;
            }
        }
        return homeVersion;
    }

    // A null or empty value on either side counts as a match
    private boolean compareString(String baseString, String stringToCompare) {
        boolean isSame = true;

        if (!StringUtil.isNullOrEmpty(baseString) && !StringUtil.isNullOrEmpty(stringToCompare)) {
            // Splitting on runs of line breaks makes CRLF and LF endings and blank lines
            // irrelevant. Example: "A\r\nB" and "A\nB\n" both become ["A","B"] and match. Each
            // line must still be exactly equal, so differing trailing spaces cause a mismatch.
            String[] baseStringList = baseString.split("[\\r\\n]+");
            String[] stringListToCompare = stringToCompare.split("[\\r\\n]+");
            if (baseStringList.length != stringListToCompare.length) {
                isSame = false;
            } else {
                for (int i = 0; i < baseStringList.length; i++) {
                    if (!baseStringList[i].equals(stringListToCompare[i])) {
                        isSame = false;
                        return isSame;
                    }
                }
            }
        }
        return isSame;
    }

    private Home findCurrentOpatchHome(Topology topology) {
        Home currentOpatchHome = null;
        String currentHome = null;
        String currentHostName = OPatchAutoHelper.getOPatchAutoHost();
        // Keeps only the text before the first dot, e.g. "host.a.b" becomes "host". The match
        // below uses equals on the home's host name, so a fully qualified host name in the
        // topology would not match.
        if (currentHostName != null && currentHostName.indexOf(".") != -1) {
            currentHostName = currentHostName.substring(0, currentHostName.indexOf("."));
        }
        try {
            currentHome = PatchPlanUtils.removeFileSeperatorAtEnd(OPatchAutoHelper.getOPatchAutoHome());
        } catch (OPatchAutoException e) {
            return currentOpatchHome;
        }
        Set<Home> homeList = topology.getHomes();
        Iterator<Home> itr = homeList.iterator();
        while (itr.hasNext()) {
            Home tmp = itr.next();
            // Paths are compared without a trailing separator; if several homes match, the last
            // one in iteration order is kept.
            if (PatchPlanUtils.removeFileSeperatorAtEnd(tmp.getLocation()).equals(currentHome) && tmp.getHost().getHost().equals(currentHostName)) {
                currentOpatchHome = tmp;
            }
        }
        return currentOpatchHome;
    }

    /**
     * Builds one RemoteCommandExecutor per host, with this object as its callback, and gives it
     * commands only for homes that need checking. The thread is queued here and started later.
     */
    private void findOpatchVersionOnRemoteHost(Host host) {
        RemoteCommandExecutor remoteHandler = new RemoteCommandExecutor(host, this);
        Iterator<Home> itr = host.getHomes().iterator();
        Map<Home, String> commandList = new HashMap<>();
        if (itr.hasNext()) {

            while (itr.hasNext()) {
                Home home = itr.next();
                if (isHomeNeedsToValidated(home)) {
                    logger.fine("checking opatch version for home: " + home.getLocation() + " in host:" + host.getHost());
                    String command = getCommandToExecute(home);
                    commandList.put(home, command);
                }
            }
            // When no home on the host needs checking, a SUCCESS note is added; such extra SUCCESS
            // entries do not stop later FAILED entries from ending the run.
            if (!commandList.isEmpty()) {
                remoteHandler.setCommandToExecuteInHomes(commandList);
                remoteHandler.setEnvVariables(getEnvVariable());
                Thread t = new Thread(remoteHandler);
                remoteHandlers.add(t);
            } else {
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "No target to verify"));
            }
        } else {
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "No target to verify"));
        }
    }

    private String getCommandToExecute(Home home) {

        String OH_Path = home.getLocation();
        // Example: home /u01/app/db gives "/u01/app/db/OPatch/opatch version".
        String command = OH_Path + File.separator + OPATCH_FOLDER + File.separator + OPATCH + " " + VERSION;
        return command;
    }

    private void findOpatchVersionOnLocalHost(Host host) {

        Iterator<Home> itr = host.getHomes().iterator();
        while (itr.hasNext()) {
            Home home = itr.next();
            if (!isHomeNeedsToValidated(home)) {
                continue;
            }
            logger.fine("checking opatch version for home: " + home.getLocation() + " in current host");
            GISystemCall.ExecReturn ret = executeCommand(host, home);
            // The first local home whose command fails adds one FAILED result and skips this
            // host's remaining homes; validate then returns before comparing.
            if (!ret.isOK()) {
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.OPATCH_VERSION_CHECK_FAILED, "Not able to retrieve version"));
                break;
            } else {
                logger.finest("OPatch version for home: " + home.getLocation() + ":" + ret.getNormalMessage());
                opatchOutPutMap.put(home, ret.getNormalMessage());
            }
        }
    }

    private GISystemCall.ExecReturn executeCommand(Host host, Home home) {
        String commandToExecute = getCommandToExecute(home);
        GISystemCall.ExecReturn ret = GISystemCall.process(commandToExecute, host.getUsername(), host.getPassword(), getEnvVariable());
        return ret;
    }

    private Map<String, String> getEnvVariable() {
        Map<String, String> env = new HashMap<>();
        // The same environment, with OPATCH_DEBUG set to false, is used for both local and remote
        // commands.
        env.put(OPATCH_DEBUG, "false");
        return env;
    }

    private boolean isHomeNeedsToValidated(Home home) {
        boolean isRequired = false;
        Set<String> versionList = versionToHomeMap.keySet();
        Iterator<String> itr = versionList.iterator();
        String version = null;
        while (itr.hasNext()) {
            version = itr.next();
            List<Home> homeList = versionToHomeMap.get(version);
            logger.finest("home list size for version " + version + ":" + homeList.size());
            // A home needs checking only when its group has at least two members. Example: a group
            // with one home is skipped, since there is nothing to compare it with.
            if (homeList.contains(home) && homeList.size() > 1) {
                isRequired = true;
                break;
            }
        }

        logger.fine("Is home needs to be validated: " + home.toString() + "," + home.getHost().toString() + "=" + isRequired);

        return isRequired;
    }

    @Override
    public void notifyResult(int resultID, String resultMsg, Host host, Home home, Thread executedThread, Object payload) {
        ValidationResult validationResult = null;
        if (resultID == SUCCESS) {
            logger.finest("OPatch version for home: " + home.getLocation() + ", in " + host.getHost() + " :" + resultMsg);
            opatchOutPutMap.put(home, resultMsg);
        } else {
            validationResult = new ValidationResult(
                    ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.OPATCH_VERSION_CHECK_FAILED, resultMsg);
            logger.info("Validation failed: " + DBValidationFailureReason.OPATCH_VERSION_CHECK_FAILED.name());
            Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchVersionValidator.remote.execution.failed", new Object[]{host.getHost(), home.getLocation(), resultMsg}));
            multipleValidationResult.addValidationResult(validationResult);
        }

    }

}
