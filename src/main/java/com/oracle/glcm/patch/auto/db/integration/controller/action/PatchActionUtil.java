/*
 * Runs shell commands for patching actions and classifies their outcome, and builds the commands
 * that run as a home owner through sudo, with the password taken from a credential wallet.
 * runAsOwner builds a bash command and records its password in a shared map keyed by the exact
 * command string. execute finds that password by the command's third element and passes it through
 * the child's environment, not its arguments. For sharded targets, execute reports stdout through
 * getProcessedSummary, which keeps warning and role lines and rewrites phase start and end lines
 * as localized messages. The remaining helpers find bash and sudo, normalise paths and read
 * sharded-database settings.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult.CommandExecutionResult;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult.ExecutionStatus;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.lifecycle.Phase;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import dbmodel.SystemInstance;
import dbmodel.db_crs.ShardedDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;
import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

public class PatchActionUtil {
    private static final Logger _logger = Logger.getLogger(PatchActionUtil.class.getName());

    /** The environment variable that hands a sudo password to a shell command. */
    public static final String SUDO_PASSWORD_VARIABLE = "SUDO_PASS";
    /** Writes the sudo password, taken from the environment and removed from it, for sudo -S. */
    public static final String SUDO_PASSWORD_FROM_ENV =
            "p=\"$" + SUDO_PASSWORD_VARIABLE + "\"; unset " + SUDO_PASSWORD_VARIABLE + "; echo \"$p\"";
    /** The sudo passwords of the commands that runAsOwner built, handed to them through the environment by execute. */
    private static final Map<String, String> sudoPasswords = new ConcurrentHashMap<>();

    /**
     * Needs at least three elements, with the third being the command string; a shorter list
     * throws before the process starts. Exit code, stdout and stderr are folded into one
     * CommandExecutionResult, and any Throwable raised while running is logged instead of thrown.
     */
    public static CommandExecutionResult execute(ArrayList<String> cmds, boolean isShard, String operation, String dbtype) {
        ProcessBuilder pb = new ProcessBuilder(cmds);
        // A password is found only when the third element equals, character for character, a
        // string that runAsOwner returned.
        String sudoPassword = sudoPasswords.get(cmds.get(2));
        if (sudoPassword != null) {
            pb.environment().put(SUDO_PASSWORD_VARIABLE, sudoPassword);
        }
        // Stays -1, and so gives FAILURE, if starting or waiting on the process throws before
        // waitFor returns.
        int retValue = -1;
        StringBuffer errorBuff = new StringBuffer();
        StringBuffer inputBuff = new StringBuffer();
        try {
            Process process = pb.start();
            // stderr is read while stdout is, so that a full stderr pipe does not stop the command
            Thread errorReader = new Thread(() -> {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        errorBuff.append(line);
                        errorBuff.append("\n");
                    }
                } catch (IOException e) {
                    _logger.warning("Reading the error output failed: " + e.getMessage());
                }
            });
            errorReader.start();
            InputStreamReader reader1 = new InputStreamReader(process.getInputStream());
            BufferedReader br1 = new BufferedReader(reader1);
            String line1 = "";
            while ((line1 = br1.readLine()) != null) {
                // With isShard set, lines that getProcessedSummary maps to an empty string are
                // kept in the buffer but not reported.
                if (isShard) {
                    String line = getProcessedSummary(line1, operation, dbtype);
                    if (!"".equals(line)) {
                        Reporting.report(line + "\n");
                    }
                } else {
                    Reporting.report(line1);
                }
                inputBuff.append(line1);
                inputBuff.append("\n");
            }
            // Called only after stdout reaches end of stream, so the exit code belongs to a
            // command whose output has been fully read.
            retValue = process.waitFor();
            // Joining makes errorBuff complete before it is logged and checked below.
            errorReader.join();

            if (!StringUtil.isNullOrEmpty(errorBuff.toString(), true)) {
                _logger.info("Patching error execution status :: " + errorBuff.toString());
            }
            if (!StringUtil.isNullOrEmpty(inputBuff.toString(), true)) {
                _logger.info("Patching execution status :: " + inputBuff.toString());
            }
        } catch (Throwable t) {
            _logger.severe("Execution failed due to : " + t.getMessage());
        }
        boolean isWarning = false;
        // Any occurrence of "failed" in stdout forces a failure code, even when the process exited
        // with 0.
        if (inputBuff.lastIndexOf("failed") != -1) {
            retValue = 1;
        } else if (!StringUtil.isNullOrEmpty(errorBuff.toString())) {
            isWarning = true;
        }
        // Worked cases: exit 0 with clean stderr gives SUCCESS; exit 0 with stderr "note" gives
        // WARNING; exit 0 with stdout containing "failed" gives FAILURE; any non-zero exit gives
        // FAILURE.
        ExecutionStatus executionStatus = ExecutionStatus.FAILURE;
        if (retValue == 0) {
            if (isWarning) {
                executionStatus = ExecutionStatus.WARNING;
            } else {
                executionStatus = ExecutionStatus.SUCCESS;
            }
        }

        // The outer ExecutionResult exists only to create the inner-class instance; its list stays
        // empty and is not returned.
        ExecutionResult result = new ExecutionResult(new ArrayList<ExecutionResult.CommandExecutionResult>());
        CommandExecutionResult commandResult = result.new CommandExecutionResult(executionStatus, inputBuff.toString(), errorBuff.toString(), cmds.get(2));
        return commandResult;
    }

    /**
     * Checks the bin directory first, then the usr/bin directory, and only then falls back to a
     * which lookup. That fallback returns the bare name "bash", which depends on PATH. If all
     * three checks fail the result is an empty string.
     */
    public static String getBashCmd() {
        String bash = "";
        if (new File(DBCommonPatchingConstants.BIN_PATH + File.separator + "bash").exists()) {
            bash = DBCommonPatchingConstants.BIN_PATH + File.separator + "bash";
        } else if (new File(DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "bash").exists()) {
            bash = DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "bash";
        } else {
            int ret = GISystemCall.runTimeExecution("which bash");
            if (ret == 0) {
                bash = "bash";
            }
        }
        _logger.info("Bash command::" + bash);
        return bash;

    }

    /**
     * Found the same way as getBashCmd, but the which lookup runs through execute. An unsuccessful
     * lookup reports message 72031 and returns an empty string instead of throwing.
     */
    public static String getSudoCmd() throws OPatchAutoException {
        String sudo = "";
        if (new File(DBCommonPatchingConstants.BIN_PATH + File.separator + "sudo").exists()) {
            sudo = DBCommonPatchingConstants.BIN_PATH + File.separator + "sudo";
        } else if (new File(DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "sudo").exists()) {
            sudo = DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "sudo";
        } else {
            ArrayList<String> cmds = new ArrayList<>();
            cmds.add(getBashCmd());
            cmds.add("-c");
            cmds.add("which sudo");
            // Passing isShard as true sends the lookup output through the summary filter, so plain
            // output is not reported to the user. The result counts as found only on SUCCESS,
            // which needs exit code 0, no "failed" in stdout and empty stderr.
            CommandExecutionResult result = execute(cmds, true, "", "");
            ExecutionStatus ret = result.getStatus();
            if (ret.equals(ExecutionStatus.SUCCESS)) {
                sudo = "sudo";
            }
            else
            {
                Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72031)));
            }
        }
       
        _logger.info("Sudo path::" + sudo);
        return sudo;
    }

    /**
     * Wraps command so it runs as owner through sudo -S, using the wallet password for this
     * target's host. The returned string must later reach execute unchanged as its third argument,
     * because the password is looked up by that exact string. The command text itself is not
     * quoted, so the shell parses it as written.
     */
    public static String runAsOwner(String command, PatchTarget patchTarget, String owner, File wallet) throws OPatchAutoException {
        List<String> credentials = getWalletInformation(wallet, patchTarget.getHost());
        String userName = null;
        String passValue = null;
        // Only the first two entries are used, as user name and password; fewer entries lead to
        // the 72048 message and an exception.
        if ((credentials != null) && (credentials.size() > 1)) {
            userName = credentials.get(0);
            passValue = credentials.get(1);
        }
        if ((userName != null) && (passValue != null)) {
            // the password is handed to the shell through its environment (see execute), not its command line
            String script = SUDO_PASSWORD_FROM_ENV + " | " + getSudoCmd() + " -S -u " + quoteForShell(owner) + " " + command;
            // Only the owner is quoted inside the script; the whole script is then quoted once
            // more as a single -c argument, so bash receives the pipeline intact.
            command = getBashCmd() + " -c " + quoteForShell(script);
            // Entries are only added here; a second call that builds the same command string
            // replaces the earlier password.
            sudoPasswords.put(command, passValue);
            return command;
        } else {
            _logger.info("No credentials found in wallet");
            Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72048), ""));
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72048), ""));
        }
    }

    /**
     * Wraps value in single quotes and turns each embedded quote into '\''. For example, it's
     * becomes 'it'\''s', which the shell reads back as it's.
     */
    public static String quoteForShell(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Returns a two-element list of user name and password, read from the wallet's secret store
     * under the short host name plus ":ssh". A failure to open the wallet gives message 72047, and
     * a failed credential lookup gives 72048 with the host name. Both are reported and then thrown
     * as OPatchAutoException.
     */
    public static List<String> getWalletInformation(File walletLocation, Host host)
            throws OPatchAutoException {
        List<String> credentials = null;
        String passVal = null;
        String userName = null;
        File _walletLocation = walletLocation;
        if (_walletLocation == null) {
            throw new NullPointerException("The wallet location provided was null.");
        }
        try {
            OracleWallet _wallet = new OracleWallet();
            // The wallet is opened with a null password argument.
            _wallet.open(_walletLocation.getAbsolutePath(), null);
            if (_wallet != null) {
                String currentHostName = null;
                try {
                    OracleSecretStore oracleSecretStore = _wallet.getSecretStore();
                    currentHostName = host.getHost();
                    // Only the part before the first dot is kept, so a host "db1.a.b" is looked up
                    // under the alias "db1:ssh".
                    if (currentHostName != null && currentHostName.indexOf(".") != -1) {
                        currentHostName = currentHostName.substring(0, currentHostName.indexOf("."));
                    }
                    String protocol = "ssh";
                    passVal = new String(oracleSecretStore.getPasswordCredential("oracle", currentHostName + ":" + protocol));
                    userName = new String(oracleSecretStore.getUsernameCredential("oracle", currentHostName + ":" + protocol));
                    credentials = new ArrayList<>();
                    credentials.add(userName);
                    credentials.add(passVal);
                } catch (OracleSecretStoreException e) {
                    Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72048), currentHostName));
                    throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72048), currentHostName));
                }
            }
             return credentials;
            
        } catch (IOException e) {
            Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72047)));
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72047)));
        }
    }

    /**
     * Collapses each run of forward and back slashes into one platform separator. With "/" as
     * separator, "a//b\\c" becomes "a/b/c". A null path gives an empty string rather than null.
     */
    public static String rectifyPath(String path) {
        String rectifiedPath = "";
        _logger.finer("Actual Path :: " + path);
        if (path != null) {
            // quoteReplacement stops a "\" separator from being read as an escape in the
            // replacement text.
            rectifiedPath = path.replaceAll("[/\\\\]+", Matcher.quoteReplacement(System.getProperty("file.separator")));
        }
        _logger.finer("Corrected Path :: " + rectifiedPath);
        return rectifiedPath;
    }

    /**
     * Returns the text to report for one output line, or an empty string to hide it. Lines with
     * the warning tag, role words or "Initializing" pass through unchanged. Phase lines become
     * localized messages whose arguments are the bracket prefix, the padded database type and the
     * text from the first separator onward.
     */
    private static String getProcessedSummary(String line, String operation, String dbtype) {
        if (line.contains("[WARNING]")) {
            return line;
        } else if (line.contains(" primary ")) {
            return line;
        } else if (line.contains(" standby ")) {
            return line;
        } else if (line.contains("Initializing")) {
            return line;
        }
        // Each phase message below takes its trailing argument from the first separator, so lines
        // without one are dropped here.
        if (!line.contains(File.separator)) {
            // no home in the line to report
            return "";
        }
        String lowerCaseline = line.toLowerCase();
        String prefix = "";
        // The prefix runs up to and including the last "] ". For "[n1] [x] Executing ..." it is
        // "[n1] [x]".
        if (line.contains("] ")) {
            prefix = line.substring(0, line.lastIndexOf("] ") + 1);
        }
        // Phase names are matched case-sensitively and in this order. The first phase found wins
        // even if none of its inner checks match, and the line then falls through to the empty
        // result.
        if (line.contains(Phase.init.name())) {
            if (lowerCaseline.contains("prereqaction")) {
                if (lowerCaseline.contains("executing")) {
                    return OPatchAutoHelper.getLocalizedString("Prereq.executing.action.start.message", new Object[] { prefix, getDbtype(dbtype),
                            line.substring(line.indexOf(File.separator)) });
                } else if (lowerCaseline.contains("completed")) {
                    return OPatchAutoHelper.getLocalizedString("Prereq.executing.action.end.message", new Object[] { prefix, getDbtype(dbtype),
                            line.substring(line.indexOf(File.separator))  });
                }
            }
        } else if (line.contains(Phase.shutdown.name())) {
            // Shutdown lines that also mention "prepare" are not reported.
            if (lowerCaseline.contains("shutdownaction") && !lowerCaseline.contains("prepare")) {
                if (lowerCaseline.contains("executing")) {
                    return OPatchAutoHelper.getLocalizedString("Stop.bringup.database.action.start.message", new Object[] { prefix + " Stopping", getDbtype(dbtype),
                            line.substring(line.indexOf(File.separator))  });
                } else if (lowerCaseline.contains("completed")) {
                    return OPatchAutoHelper.getLocalizedString("Stop.bringup.database.action.end.message", new Object[] { prefix + " Stopped", getDbtype(dbtype),
                            line.substring(line.indexOf(File.separator))  });
                }
            }
        } else if (line.contains(Phase.startup.name())) {
            if (lowerCaseline.contains("startupaction")) {
                if (lowerCaseline.contains("executing")) {
                    return OPatchAutoHelper.getLocalizedString("Stop.bringup.database.action.start.message", new Object[] { prefix + " Starting", getDbtype(dbtype),
                            line.substring(line.indexOf(File.separator))  });
                } else if (lowerCaseline.contains("completed")) {
                    return OPatchAutoHelper.getLocalizedString("Stop.bringup.database.action.end.message", new Object[] { prefix + " Started", getDbtype(dbtype),
                            line.substring(line.indexOf(File.separator))  });
                }
            }
        } else if (line.contains(Phase.offline.name())) {
            // For apply, " Applying" is added to both start and end lines. For rollback, start
            // lines get " Rolling back" and end lines get " Rollback". For example, "[n1]" with a
            // completed rollback yields "[n1] Rollback".
            if (operation.equals("apply")) {
                prefix = prefix + " Applying";
            }
            if (lowerCaseline.contains("executing")) {
                if (operation.equals("rollback")) {
                    prefix = prefix + " Rolling back";
                }
                return OPatchAutoHelper.getLocalizedString("Offline.executing.action.start.message", new Object[] { prefix, getDbtype(dbtype),
                        line.substring(line.indexOf(File.separator))  });
            } else if (lowerCaseline.contains("completed")) {
                if (operation.equals("rollback")) {
                    prefix = prefix + " Rollback";
                }
                return OPatchAutoHelper.getLocalizedString("Offline.executing.action.end.message", new Object[] { prefix, getDbtype(dbtype),
                        line.substring(line.indexOf(File.separator))  });
            }
        } else if (line.contains(Phase.online.name())) {
            if (operation.equals("apply")) {
                prefix = prefix + " Applying";
            }
            if (lowerCaseline.contains("executing")) {
                if (operation.equals("rollback")) {
                    prefix = prefix + " Rolling back";
                }
                return OPatchAutoHelper.getLocalizedString("Online.executing.action.start.message", new Object[] { prefix, getDbtype(dbtype),
                        line.substring(line.indexOf(File.separator))  });
            } else if (lowerCaseline.contains("completed")) {
                if (operation.equals("rollback")) {
                    prefix = prefix + " Rollback";
                }
                return OPatchAutoHelper.getLocalizedString("Online.executing.action.end.message", new Object[] { prefix, getDbtype(dbtype),
                        line.substring(line.indexOf(File.separator))  });
            }
        } else if (line.contains(Phase.finalize.name())) {
            // Finalize lines that mention DeletePatchAction are hidden.
            if (!line.contains("DeletePatchAction")) {
                if (lowerCaseline.contains("executing")) {
                    return OPatchAutoHelper.getLocalizedString("Finalize.executing.action.start.message", new Object[] { prefix, getDbtype(dbtype),
                            line.substring(line.indexOf(File.separator)) });
                } else if (lowerCaseline.contains("completed")) {
                    return OPatchAutoHelper.getLocalizedString("Finalize.executing.action.end.message", new Object[] { prefix, getDbtype(dbtype),
                            line.substring(line.indexOf(File.separator))  });
                }
            }
        }
        return "";
    }

    /**
     * Lower-cases the value and reduces anything containing "sidb" to "sidb", padding the result
     * with a space on each side for the message text. For example, "SIDB_X" gives " sidb " and
     * "RAC" gives " rac ".
     */
    private static String getDbtype(String action) {
        action = action.toLowerCase();
        String dbType = "";
        if (action.contains("sidb")) {
            dbType = "sidb";
        } else {
            dbType = action;
        }
        return " " + dbType + " ";
    }

    /**
     * Gets the remote connection handler for the host from the shared connection manager. Both
     * checked failures are logged and rethrown as ProductDriverException, which must be unchecked
     * because this method declares no throws.
     */
    public static RemoteConnectionHandler getHandler(HostImpl hostImpl) {
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Getting nodelist from remote:  " + hostImpl);
        }
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Obtaining remote connection handler for host " + hostImpl);
        }
        RemoteConnectionHandler handler = null;
        try {
            handler = OPatchAutoHelper.getRemoteConnectionManager().getRemoteConnectionHandler(hostImpl);
            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine("Obtained remote connection handler for host " + hostImpl);
            }
        } catch (RemoteConnectionException e) {
            _logger.throwing("Detailed Exception while creating remote connection handler : ", e.getMessage(), e);
            throw new ProductDriverException("Exception while creating remote connection handler : " + e.getMessage());
        } catch (OPatchAutoException e) {
            _logger.throwing("Detailed OPatchAutoException : ", e.getMessage(), e);
            throw new ProductDriverException("OPatchAutoException : " + e.getMessage());
        }
        return handler;
    }

    public static boolean isOgg(SystemInstance systemInstance) {
        boolean isOgg = false;
        // Only the first ShardedDatabase target is read; an instance without one makes get(0)
        // throw.
        ShardedDatabase shardedDatabase = systemInstance.getTargetsOfType(ShardedDatabase.class).get(0);
        // The replication type is compared with "Goldengate" ignoring case.
        if (shardedDatabase.getReplicationType().equalsIgnoreCase("Goldengate")) {
            isOgg = true;
        }
        return isOgg;

    }

    /**
     * Returns the sharding type of the first ShardedDatabase target, under the same precondition
     * as isOgg.
     */
    public static String getShardingType(SystemInstance systemInstance) {

        ShardedDatabase shardedDatabase = systemInstance.getTargetsOfType(ShardedDatabase.class).get(0);
        return shardedDatabase.getShardingType();
    }

    /**
     * Formats the current time with a 24-hour clock in the default time zone. A new formatter is
     * created on each call.
     */
    public static String getCurrentDate() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String time = dateFormat.format(date);
        return time;
    }
}
