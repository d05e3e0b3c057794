/*
 * Checks that the user running the tool can act, through sudo, as the owners of the homes on each
 * host in the topology. Everything is skipped when only generating steps or when running as root.
 * For a local host, sudo is tried directly in child processes. For a remote host, a
 * remotevalidation.sh command is built and a thread running RemoteCommandExecutor is queued, which
 * reports back through notifyResult. The queued threads are started only after every host is
 * handled and are then joined, so validate returns after all remote checks finish. Every outcome,
 * including those from the background threads, goes into one result field kept by the instance.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.ShardDBProductTypes;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.utils.remote.IRemoteCommandResult;
import com.oracle.glcm.patch.auto.db.utils.remote.RemoteCommandExecutor;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.OracleHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Validate the user credential
 */
public class UserCredentialValidator implements IValidator, IRemoteCommandResult {
    /**
     * Returned by execute when the process cannot be started or any Throwable is caught.
     */
    private static final int SCRIPT_EXECUTION_FAILED = -1;
    public static final String BIN_PATH = File.separator + "bin";
    public static final String SU_CMD = "su";
    public static final String BASH_CMD = "bash";
    public static final String USR_BIN_PATH = File.separator + "usr" + File.separator + "bin";

    /**
     * Filled during the host loop in validate, then started and joined at its end.
     */
    private List<Thread> remoteHandlers = new ArrayList<Thread>();

    private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();

    private Logger logger = Logger.getLogger(UserCredentialValidator.class.getName());

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        // Unboxed directly, so this parameter must be present.
        boolean isGenerateStep = (Boolean) params.get(ValidationParamKey.GENERATE_STEP_OPTION.ordinal());
        String currentUser = System.getProperty("user.name");
        // Optional map from host name to a Perl path for the remote script.
        Map<String, String> perlLibMap = (Map<String, String>)  params.get(ValidationParamKey.PERL_LIB_MAP.ordinal());
        if (isGenerateStep || currentUser.equals("root")) {
            multipleValidationResult.addValidationResult(
                    new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,  "Validation not required"));
            return multipleValidationResult;
        }
        Topology topology = (Topology) params.get(ValidationParamKey.TOPOLOGY.ordinal());

        Set<Host> hosts = topology.getHosts();
        Iterator<Host> itr = hosts.iterator();
        while (itr.hasNext()) {
            Host host = itr.next();
            String perlPath = null;
            if (perlLibMap != null) {
                // A host missing from the map leaves perlPath null, and getRemoteCommand then
                // falls back to the home location.
                perlPath = perlLibMap.get(host.getHost());
            }
            try {
                if (host.isRemote()) {
                    validateRemoteCredentials(host, perlPath);
                } else {
                    validateLocalHostCredentials(host);
                }
            } catch (OPatchAutoException e) {
                logger.warning("OPatchAutoException: " + e.getMessage());
            }
        }

        // All threads are started before any join, so the remote checks run in parallel. Joining
        // each one ensures its notifyResult entries are in the result before it is returned.
        for (Thread t : remoteHandlers) {
            t.start();
        }
        for (Thread t: remoteHandlers)   {
            try {
                t.join();
            } catch (InterruptedException e) {
                logger.warning("InterruptedException: " + e.getMessage());
            }
        }

        return multipleValidationResult;
    }

    private void validateRemoteCredentials(Host host, String perlPath) {
        logger.info("validation for host: " + host.getHost());
        String remoteCommand = getRemoteCommand(host, perlPath);
        // A host with no homes yields a null command and is reported as a success.
        if (StringUtil.isNullOrEmpty(remoteCommand))   {
            multipleValidationResult.addValidationResult(
                    new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,  "No target to verify"));
        } else {
            // Passing this makes the executor call notifyResult when the remote command ends.
            RemoteCommandExecutor remoteHandler = new RemoteCommandExecutor(getRemoteCommand(host, perlPath), host, this);
            Thread t = new Thread(remoteHandler);
            remoteHandlers.add(t);
	}
    }

    private String getRemoteCommand(Host host, String perlPath) {
        Iterator<Home> itr = host.getHomes().iterator();
        String command = null;
        // Only the first home the host's set yields is used for the script location.
        if (itr.hasNext()) {
            String OH_Path = itr.next().getLocation();
            if (perlPath == null) {
              perlPath = OH_Path;
            }
            // For a home at /h the command is "/h/OPatch/auto/database/bin/remotevalidation.sh"
            // followed by three arguments. They take the form -PASSWORD='…' -USER_LIST='root,u1'
            // -PERL_PATH='…', each quoted by shellQuote.
            command = OH_Path + File.separator + "OPatch" + File.separator + "auto" + File.separator + "database" +
                    File.separator + "bin" + File.separator  + "remotevalidation.sh" + " " +  createArgumentsForRemoteScript(host, perlPath);
        }
        return command;
    }

    private String createArgumentsForRemoteScript(Host host, String perlPath) {
        StringBuilder sb = new StringBuilder();
        sb.append("-PASSWORD=");
        sb.append(shellQuote(new String(host.getPassword())));
        sb.append(" ");
        sb.append("-USER_LIST=");
        sb.append(shellQuote(getUsers(host, true)));
        sb.append(" ");
        sb.append("-PERL_PATH=");
        // String.valueOf would render null as "null", but getRemoteCommand has already replaced a
        // null path with the home location.
        sb.append(shellQuote(String.valueOf(perlPath)));
        return sb.toString();
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\''. For example, ab'c
     * becomes 'ab'\''c', which the shell reads back as ab'c.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Builds a comma-separated list of the users the connecting user must be able to switch to. On
     * a remote cluster host this includes root, plus every owner of a home on this host other than
     * the connecting user.
     */
    private String getUsers(Host host, boolean isRemote) {
        logger.info("Selected username: " + host.getUsername() + " for host " + host.getHost());
        Set<String> owners = new HashSet<String>();
        StringBuilder users = new StringBuilder();
        boolean isCluster = false;
        Set<Home> homes = host.getHomes();
        for (Home home : homes) {
           Iterator<ProductType> productIterator = home.getProductTypes().iterator();
           while(productIterator.hasNext()) {
              ProductType productType = productIterator.next();
               // Any of these four product types marks the host as a cluster. The break leaves
               // only the product loop, and the remaining homes are still checked.
               if (productType.getType()
                       .equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue())
                       || productType.getType()
                       .equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())
                       || productType.getType()
                       .equals(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue())
                       || productType.getType()
                       .equals(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue())) {
                 isCluster = true;
                 break;
              }
           }
        }

        if (isRemote && isCluster)
            owners.add("root");

        // Home owners come from the planner's system instance and are matched to this host by
        // name, ignoring case.
        SystemInstance si = PatchPlanner.getInstance().getSystemInstance();
        for (BaseClass b : si.getEntities()) {
            if (b instanceof OracleHome) {
                OracleHome oh = (OracleHome)b;
                logger.info("OH owner for home '" + oh.getPath() + "' on host '" + oh.getHostName() + "' is : " + oh.getOwner());
                if (host.getHost().equalsIgnoreCase(oh.getHostName()))   {
                    if (oh.getOwner().equals(host.getUsername())) {
                        // The connecting user needs no sudo check for its own homes
                    } else {
                        owners.add(oh.getOwner());
                    }
                }
            }
        }
        // The HashSet drops duplicate owners and gives no fixed order. The trailing comma is
        // removed, so {root, u1} yields "root,u1" or "u1,root", and an empty set yields "".
        Iterator<String> itr = owners.iterator();
        while (itr.hasNext()) {
            users.append(itr.next());
            users.append(",");
        }
        if ((users.toString()).endsWith(",")) {
            users.deleteCharAt(users.length() - 1);
        }
        return users.toString();
    }

    private void validateLocalHostCredentials(Host host) {
        logger.info("validation for host: " + host.getHost());
        String users = getUsers(host, false);
        // No other owners means there is nothing to check on this host.
        if (StringUtil.isNullOrEmpty(users))   {
            logger.fine("Credential validation not required on the host :" + host.getHost());
            return;
        }
        // Clears sudo's cached credentials first, so each check below really tests the password
        // rather than a still-valid earlier login.
        if (cleanSudoSession()) {
            String[] user = users.split(",");
            String bashCommand = getBashCmd();
            String sudoCommand = getSudoCmd();
            if (bashCommand.equals("") || sudoCommand.equals(""))
                return;
            for (String owner : user) {
                logger.fine(" Current execution is run as " + System.getProperty("user.name"));
                // Owners equal to the user running this process are skipped, since no switch is
                // needed.
                if ( !owner.equals(System.getProperty("user.name"))) {
                    ArrayList<String> cmds = new ArrayList<String>();
                    cmds.add(bashCommand);
                    cmds.add("-c");
                    // Pass the password on standard input so it stays off the command line
                    String password = new String(host.getPassword());
                    // -S makes sudo read the password from standard input. Running pwd as the
                    // owner succeeds only if sudo accepts it, and any nonzero exit records a
                    // failure.
                    cmds.add(sudoCommand + " -S -u " + owner + " pwd");
                    int retValue = execute(cmds, password);
                    if (retValue != 0) {
                        logger.info(host.getUsername() + " doesn't have sudo credentials for " + owner);
                        Reporting.report(host.getUsername() + " doesn't have sudo credentials for " + owner);
                        multipleValidationResult.addValidationResult(
                                new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                                        DBValidationFailureReason.SUDO_CREDENTIAL_CHECK_FAILED_ON_LOCAL,  host.getUsername() + " doesn't have sudo credentials for " + owner));
                    }
                }
            }
        }
    }

    private boolean cleanSudoSession() {
        String bashCommand = getBashCmd();
        String sudoCommand = getSudoCmd();
        // A missing bash or sudo has already been recorded as a failure by its getter, so this
        // just stops the local check.
        if (bashCommand.equals("") || sudoCommand.equals(""))
            return false;

        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(bashCommand);
        cmds.add("-c");
        cmds.add(sudoCommand + " " +"-k");

        int retValue = execute(cmds);
        if (retValue != 0) {
            logger.info("Command execution failed for sudo -k");
            Reporting.report("Command execution failed for sudo -k");
            multipleValidationResult.addValidationResult(
                    new ValidationResult(ValidationResult.ValidationStatus.FAILED,  DBValidationFailureReason.SUDO_CREDENTIAL_CHECK_FAILED_ON_LOCAL, "Command execution failed for sudo -k"));
            return false;
        }
        return true;
    }

    private String getSudoCmd() {
        String sudo = "";
        // Searches for sudo in the two directories from DBCommonPatchingConstants, then asks
        // "which sudo". In that last case the bare name relies on PATH when run.
        if (new File(DBCommonPatchingConstants.BIN_PATH + File.separator + "sudo").exists()) {
            sudo = DBCommonPatchingConstants.BIN_PATH + File.separator + "sudo";
        } else if (new File(DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "sudo").exists()) {
            sudo = DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "sudo";
        } else {
            int ret = GISystemCall.runTimeExecution("which sudo");
            if (ret == 0) {
                sudo = "sudo";
            } else {
                multipleValidationResult.addValidationResult(
                        new ValidationResult(ValidationResult.ValidationStatus.FAILED,  DBValidationFailureReason.SUDO_COMMAND_NOT_FOUND_ON_LOCAL, "Command execution failed for sudo -k"));
            }
        }
        logger.info("Sudo path::" + sudo);
        return sudo;
    }

    private String getBashCmd() {
        String bash = "";
        // Same search as for sudo, but uses this class's own /bin and /usr/bin constants and runs
        // which through execute.
        if (new File(BIN_PATH + File.separator + "bash").exists()) {
            bash = BIN_PATH + File.separator + "bash";
        } else if (new File(USR_BIN_PATH + File.separator + "bash").exists()) {
            bash = USR_BIN_PATH + File.separator + "bash";
        } else {
            ArrayList<String> cmds = new ArrayList<String>();
            cmds.add("which");
            cmds.add("bash");
            int ret = execute(cmds);
            if (ret == 0) {
                bash = "bash";
            } else {
                multipleValidationResult.addValidationResult(
                        new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.BASH_COMMAND_NOT_FOUND_ON_LOCAL, "bash command not found"));
            }
        }
        return bash;
    }

    private int execute(ArrayList<String> cmds) {
        return execute(cmds, null);
    }

    /**
     * Runs the command without a shell wrapper of its own. It returns the exit code, or -1 on any
     * failure, and logs both output streams.
     */
    private int execute(ArrayList<String> cmds, String input) {
        ProcessBuilder pb = new ProcessBuilder(cmds);
        int retValue = SCRIPT_EXECUTION_FAILED;
        try {
            Process process = pb.start();
            if (input != null) {
                OutputStream os = process.getOutputStream();
                // Writes one line and then closes standard input, so a program reading the
                // password sees the line followed by end of input.
                os.write((input + "\n").getBytes());
                os.close();
            }
            // Waits for exit first, then reads the error stream and then the standard output, only
            // for logging.
            retValue = process.waitFor();
            InputStreamReader rader = new InputStreamReader(process.getErrorStream());
            BufferedReader br = new BufferedReader(rader);
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }

            InputStreamReader rader1 = new InputStreamReader(process.getInputStream());
            BufferedReader br1 = new BufferedReader(rader1);
            StringBuffer sb1 = new StringBuffer();
            String line1 = "";
            while ((line1 = br1.readLine()) != null) {
                sb1.append(line1);
                sb1.append("\n");
            }
            logger.info("command execution status:: " + sb.toString());
            logger.info("command execution status:: " + sb1.toString());
        } catch (Throwable t) {
            logger.severe("command execution failed due to ," + t.getMessage());
            retValue = SCRIPT_EXECUTION_FAILED;
        }
        return retValue;
    }

    @Override
    public void notifyResult(int resultID, String resultMsg, Host host, Home home, Thread executedThread, Object payload) {
        ValidationResult validationResult = null;
        // Runs on the executor's thread and adds to the same shared result. SUCCESS comes from
        // IRemoteCommandResult, and any other code is recorded as a remote execution failure with
        // the message reported.
        if (resultID == SUCCESS) {
            validationResult = new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, resultMsg);
            logger.info("Validation successfull on " + host.getHost());
        } else {
            validationResult = new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                    DBValidationFailureReason.REMOTE_COMMAND_EXECUTION_FAILED, resultMsg);
            logger.info("Validation failed: " + DBValidationFailureReason.REMOTE_COMMAND_EXECUTION_FAILED.name());
            Reporting.report("Validation on "+host.getHost()+" failed due to "+ resultMsg);
        }
        multipleValidationResult.addValidationResult(validationResult);
    }
}
