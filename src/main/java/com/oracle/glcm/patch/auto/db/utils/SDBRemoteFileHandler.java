/*
 * Prepares or cleans up patching files for one host as a Runnable, working in one of two modes
 * chosen by the constructor used. The delete mode walks a set of paths over a given remote
 * connection and removes each one, using sudo as the path's owner when the connected user does not
 * own it. The prepare mode reads session and topology options, then for each home on the host
 * creates a working folder, transfers and unzips the patch, and writes wallet, session and
 * instance files, reporting start and completion messages around the work. Remote hosts go through
 * a connection handler and a transfer handler, while local hosts pass nulls to the same helper
 * calls. Failures are not thrown out of run but stored in a PatchActionResult that getResults
 * hands back keyed by the host.
 */
package com.oracle.glcm.patch.auto.db.utils;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.controller.RemoteContentTransferHandler;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.ProductSupportHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import dbmodel.SystemInstance;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;

/**
 * run keeps its outcome in a field instead of returning it, so getResults only reflects the work
 * once run has finished.
 */
public class SDBRemoteFileHandler implements Runnable {
    private static final Logger _log = Logger.getLogger(SDBRemoteFileHandler.class.getName());
    private Host host;
    private CredentialManager credentialManager;
    private OPatchAutoOptions options;
    private OPatchAutoCommand command;
    /**
     * Defaults to false, so the four-argument constructor always yields the prepare mode.
     */
    private boolean isDeleteOperation = false;
    private Set<String> filesToBeDeleted;
    /**
     * Stays null when run succeeds; each failure overwrites it, so in delete mode only the last
     * failing path's error is kept.
     */
    private PatchActionResult _patchActionResult;

    /**
     * Set by the delete-mode constructor, or in run for remote hosts only; it stays null for local
     * hosts.
     */
    RemoteConnectionHandler handler = null;

    /**
     * Prepare-mode constructor; filesToBeDeleted and handler stay null until run fetches a handler
     * for a remote host.
     */
    public SDBRemoteFileHandler(Host host, CredentialManager credentialManager, OPatchAutoOptions options,
            OPatchAutoCommand command) {
        this.host = host;
        this.credentialManager = credentialManager;
        this.options = options;
        this.command = command;
    }

    /**
     * Delete-mode constructor; host, options and command stay null, so getResults keys its entry
     * under a null host.
     */
    public SDBRemoteFileHandler(RemoteConnectionHandler remoteConnHandler,
            Set<String> filesToBeDeleted, boolean isDeleteOperation) {
        this.isDeleteOperation = isDeleteOperation;
        this.filesToBeDeleted = filesToBeDeleted;
        this.handler = remoteConnHandler;
    }

    public void run() {
        if (isDeleteOperation) {
            // A null set or handler makes the delete mode do nothing and record no result.
            if (filesToBeDeleted != null && handler != null) {
                for (String fileToBeDeleted : filesToBeDeleted) {
                    try {
                        if (handler.exists(fileToBeDeleted)) {
                            // Takes the owner as the third whitespace field of the ls -ld line,
                            // e.g. a line whose third field is dbuser gives dbuser; the path is
                            // quoted so spaces or quotes in it survive the shell.
                            String owner = handler.exec("ls -ld " + shellQuote(fileToBeDeleted) + " | awk '{print $3}'").trim();
                            // Only a path owned by someone other than the connected user needs the
                            // sudo removal.
                            if(!owner.equals(handler.getHost().getUsername())){
                                // the password is handed to the shell through its environment, not its command line
                                handler.exec(
                                        PatchActionUtil.SUDO_PASSWORD_FROM_ENV + " | sudo -S -u " + shellQuote(owner) + " rm -rf " +  shellQuote(fileToBeDeleted),
                                        new ByteArrayOutputStream(),
                                        Collections.singletonMap(PatchActionUtil.SUDO_PASSWORD_VARIABLE, new String(handler.getHost().getPassword())));
                            } else {
                                // Paths owned by the connected user are removed through the
                                // handler directly, without a shell command.
                                handler.delete(fileToBeDeleted, true, false);
                            }
                        }
                    } catch (Throwable ex) {
                        // Each path has its own try, so one failure is logged and recorded while
                        // the loop goes on with the next path; the message is cut first so the
                        // sudo command line is not logged whole.
                        Throwable logged = hideSudoPassword(ex);
                        _log.throwing("Detailed Exception while preparing Local And Remote files : ",
                                logged.getMessage(), logged);
                        _patchActionResult = new PatchActionResult(logged);
                    }
                }
            }
        } else {
            try {
                // Session ID and the SDB and DG flags come from the parsed command options; a flag
                // whose value is not "true" (ignoring case) parses as false.
                String sessionID = options.getOption("session").getValue();
                boolean isShardedDatabase = Boolean.parseBoolean(
                        options.getOption(DBProductParameterConstants.SDB.getValue()).getValue());
                boolean isDataGuard = Boolean.parseBoolean(
                        options.getOption(DBProductParameterConstants.DG.getValue()).getValue());

                // shardOption is true when either a shard group or a shard space was given on the
                // command line; e.g. group empty and space "sp1" gives true.
                boolean shardOption = false;
                String shardGroupName = null;
                String shardSpaceName = null;

                if (options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue() != null)
                    shardGroupName = options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue();

                if (options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue() != null)
                    shardSpaceName = options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue();

                if (!(StringUtil.isNullOrEmpty(shardGroupName)) ||
                        !(StringUtil.isNullOrEmpty(shardSpaceName)))
                        shardOption = true;

                ProductSupportHelper productSupportHelper = new ProductSupportHelper();
                SystemInstance sysInst = PatchPlanner.getInstance().getSystemInstance();
                boolean isOgg = PatchActionUtil.isOgg(sysInst);
                String fileName = "";

                // pick the parent session info file name for DG, sharding or SDB cases
                if (isDataGuard || shardOption) {
                    // DG or a shard option takes precedence over the SDB flag; when none applies
                    // fileName stays empty and is still passed on to persistParentSessionInfo.
                    fileName = DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO + "parentDGOGGSessionInfoFile.txt";
                } else if (isShardedDatabase) {
                    fileName = DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO + "parentSDBSessionInfoFile.txt";
                }

                // A host without a stored credential stops the whole run before any folder or file
                // is touched.
                Credential credential = credentialManager.getCredential(host.getHost());
                if (credential == null) {
                    throw new OPatchAutoException(
                            OPatchAutoHelper.getPublishedMessage(Integer.toString(72075),
                                    new Object[0]), new Object[0]);
                }
                // The credential's user is used as the owner of every folder and file written
                // below.
                String owner = credential.getUsername();

                // Collect the password
                byte[] password = new String(credential.getPassword()).getBytes();

                // Tracks whether the patch zip has already gone to this host, so it is copied once
                // however many homes follow.
                boolean isPatchCopied = false;
                RemoteContentTransferHandler contentHandler = null;

                _log.info("Starting transfer on host  " + host.getHost());
                // Only remote hosts get a connection handler and transfer handler; for local hosts
                // both stay null, matching the nulls the local branch passes.
                if (host.isRemote()) {
                    handler = getHandler((HostImpl) host);
                    // get the instance
                    contentHandler = RemoteContentTransferHandler.getInstance();
                }

                // loop on all the homes
                for (Home home : host.getHomes()) {

                    _log.finer("Starting transfer on home  " + home.getLocation());
                    String oracleHomeLoc = home.getLocation();

                    // Every home on the host is assumed to be a DBHomeImpl; any other type ends
                    // the run through the catch-all handler.
                    DBHomeImpl dbHomeImpl = (DBHomeImpl) home;

                    // Home values only fill blanks, and the variables live across the loop, so a
                    // group or space taken from the first home is kept for later homes.
                    if (StringUtil.isNullOrEmpty(shardGroupName))
                        shardGroupName = dbHomeImpl.getShardGroupName();

                    if (StringUtil.isNullOrEmpty(shardSpaceName))
                        shardSpaceName = dbHomeImpl.getShardSpaceName();

                    // Start messages are reported only for homes other than the OPatchAuto home
                    // itself, or for any home on a remote host.
                    if (!oracleHomeLoc.equals(OPatchAutoHelper.getOPatchAutoHome()) || host.isRemote()) {
                        // crs and siha targets get a plain message; other targets pick shard group
                        // over shard space over a generic message when OGG or a shard option
                        // applies, and a DG message otherwise.
                        if (dbHomeImpl.getTargetType().equalsIgnoreCase("crs")
                                || dbHomeImpl.getTargetType().equalsIgnoreCase("siha")) {
                            Reporting.report(
                                    getLocalizedString("ProductSupport.executing.start.message", host.getHost(),
                                            dbHomeImpl.getTargetName()));
                        } else {
                            if (isOgg || shardOption) {
                                if (!StringUtil.isNullOrEmpty(shardGroupName)) { // shardgroup option
                                    Reporting.report(
                                            getLocalizedString("ProductSupport.executing.start.shardgroup.message",
                                                    host.getHost(), dbHomeImpl.getTargetName(), shardGroupName));
                                } else if (!StringUtil.isNullOrEmpty(shardSpaceName)) { // shardspace option
                                    Reporting.report(
                                            getLocalizedString("ProductSupport.executing.start.shardspace.message",
                                                    host.getHost(), dbHomeImpl.getTargetName(), shardSpaceName));
                                } else {
                                    Reporting.report(getLocalizedString("ProductSupport.executing.start.generic.message",
                                            host.getHost(), dbHomeImpl.getTargetName()));
                                }
                            } else { // DG option
                                // The DG message names the role as primary or standby and the
                                // home's DR set number.
                                Reporting.report(
                                        getLocalizedString("ProductSupport.executing.start.drset.message",
                                                host.getHost(), dbHomeImpl.isPrimary() ? " primary " : " standby ",
                                                dbHomeImpl.getDrsetNumber()));
                            }
                        }
                    }

                    if (host.isRemote()) {
                        // The remote folder is created first, because the later copy, unzip and
                        // write steps place their files under it.
                        productSupportHelper.createRemoteFolder(contentHandler, handler, dbHomeImpl, owner,
                                new String(password));

                        // Skipped when rolling back by patch ID, since no patch zip is copied
                        // then.
                        if (!isPatchCopied && !isPatchIDForRollback()) {
                            productSupportHelper.copyPatchZip(handler, contentHandler, (HostImpl) host, owner);
                            isPatchCopied = true; // we have already transferred the patch irrespective the number of
                            // target, so do not attempt to transfer
                            // again.
                        }

                        // Unlike the copy, unzipping runs for every home, again unless rolling
                        // back by patch ID.
                        if (!isPatchIDForRollback()) {
                            productSupportHelper.unzipPatch(handler, contentHandler, (HostImpl) host, dbHomeImpl, owner,
                                    password);
                        }

                        productSupportHelper.writeWallet(handler, dbHomeImpl, credentialManager, contentHandler,
                                host.isRemote(), owner, password);

                        // The OCMRF file is written only for an apply that is not an analyze run
                        // and only when an OCMRF value was supplied.
                        if (command.isApply() && (options.getOption("analyze").getValue() == null) &&
                                options.getOption(DBProductParameterConstants.OCMRF_KEY.getValue()).getValue() != null) {
                            productSupportHelper.writeOCMRF(handler, dbHomeImpl, contentHandler, host.isRemote(),
                                    owner, password);
                        }

                        productSupportHelper.persistSessionID(handler, dbHomeImpl, contentHandler, host.isRemote(), owner,
                                password);

                        // The SDB instance file is written only when the SDB flag is set.
                        if (isShardedDatabase) {
                            productSupportHelper.writeSDBInstanceFile(handler, dbHomeImpl, contentHandler, options,
                                    host.isRemote(), owner, password);
                        }

                        // For DG or shard runs, only sidb_only targets get the system instance
                        // transferred, under the home's target name.
                        if (isDataGuard || shardOption) {
                            if (dbHomeImpl.getTargetType() != null
                                    && dbHomeImpl.getTargetType().equalsIgnoreCase("sidb_only")) {
                                productSupportHelper.transferSysInstForSIDB(handler, dbHomeImpl, contentHandler, host.isRemote(), owner,
                                        password, dbHomeImpl.getTargetName());
                            }
                        }

                        // Written for every home, with the file name chosen before the loop and
                        // the session ID read from the options.
                        productSupportHelper.persistParentSessionInfo(handler, dbHomeImpl, contentHandler, host.isRemote(), fileName, sessionID, owner);
                    } else {
                        // create the temp folder
                        boolean ok = DBPatchingUtil
                                .mkdirs(oracleHomeLoc + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_INSTANCE, owner,
                                        password);
                        if (!ok) {
                            throw new OPatchAutoException(getLocalizedString("Directory.create.fail.message",
                                    (oracleHomeLoc + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_INSTANCE)),
                                    new Object[0]);
                        }

                        if (!isPatchIDForRollback()) {
                            // There is no copy step locally; the unzip call gets null handlers
                            // and, as in the remote branch, is skipped for rollback by patch ID.
                            productSupportHelper.unzipPatch(null, null, (HostImpl) host, dbHomeImpl, owner, password);
                        }

                        productSupportHelper.writeWallet(null, dbHomeImpl, credentialManager, null, host.isRemote(),
                                owner,
                                password);

                        // Same OCMRF condition as the remote branch: an apply, not analyze, with
                        // an OCMRF value present.
                        if (((options.getOption("analyze").getValue()) == null) && command.isApply() &&
                                options.getOption(DBProductParameterConstants.OCMRF_KEY.getValue()).getValue()
                                        != null) {
                            productSupportHelper.writeOCMRF(null, dbHomeImpl, null, host.isRemote(),
                                    owner, password);
                        }

                        productSupportHelper.persistSessionID(null, dbHomeImpl, null, host.isRemote(), owner, password);

                        if (isShardedDatabase) {
                            productSupportHelper.writeSDBInstanceFile(null, dbHomeImpl, null, options, host.isRemote(),
                                    owner, password);
                        }

                        if (isDataGuard || shardOption) {
                            if (dbHomeImpl.getTargetType() != null
                                    && dbHomeImpl.getTargetType().equalsIgnoreCase("sidb_only")) {
                                productSupportHelper.transferSysInstForSIDB(null, dbHomeImpl, null, host.isRemote(), owner,
                                        password, dbHomeImpl.getTargetName());
                            }
                        }

                        // The local branch ends with the same parent session info step as the
                        // remote one, passing nulls for both handlers.
                        productSupportHelper.persistParentSessionInfo(null, dbHomeImpl, null, host.isRemote(), fileName, sessionID, owner);
                    }

                    // Completion messages mirror the start messages, using the same conditions and
                    // shard group and space values.
                    if (!oracleHomeLoc.equals(OPatchAutoHelper.getOPatchAutoHome()) || host.isRemote()) {
                        if (dbHomeImpl.getTargetType().equalsIgnoreCase("crs")
                                || dbHomeImpl.getTargetType().equalsIgnoreCase("siha")) {
                            Reporting.report(
                                    getLocalizedString("ProductSupport.executing.completed.message", host.getHost(),
                                            dbHomeImpl.getTargetName()));
                        } else {
                            if (isOgg || shardOption) {
                                if (!StringUtil.isNullOrEmpty(shardGroupName)) { // shardgroup option
                                    Reporting.report(
                                            getLocalizedString("ProductSupport.executing.completed.shardgroup.message",
                                                    host.getHost(), dbHomeImpl.getTargetName(), shardGroupName));
                                } else if (!StringUtil.isNullOrEmpty(shardSpaceName)) { // shardspace option
                                    Reporting.report(
                                            getLocalizedString("ProductSupport.executing.completed.shardspace.message",
                                                    host.getHost(), dbHomeImpl.getTargetName(), shardSpaceName));
                                } else {
                                    Reporting.report(getLocalizedString(
                                            "ProductSupport.executing.completed.generic.message",
                                            host.getHost(), dbHomeImpl.getTargetName()));
                                }
                            } else { // DG option
                                Reporting.report(
                                        getLocalizedString("ProductSupport.executing.completed.drset.message",
                                                host.getHost(), dbHomeImpl.isPrimary() ? " primary " : " standby ",
                                                dbHomeImpl.getDrsetNumber()));
                            }
                        }
                    }
                } // for loop of ORACLE_HOME

            } catch (RemoteConnectionException ex) {
                // Remote connection errors may carry the sudo command, so their message is cut
                // before logging and recording.
                Throwable logged = hideSudoPassword(ex);
                _log.throwing("Detailed Exception while preparing Local And Remote files : ",
                        logged.getMessage(), logged);
                _patchActionResult = new PatchActionResult(logged);

            } catch (Throwable ex) {
                // Other errors, including ProductDriverException from getHandler and
                // OPatchAutoException from the credential and folder checks, are logged and
                // recorded unchanged.
                _log.throwing("Detailed Exception while preparing Local And Remote files : ",
                        ex.getMessage(), ex);
                _patchActionResult = new PatchActionResult(ex);
            }
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * it as one literal word; e.g. it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Thin wrapper so message lookups read the same as the helper's varargs call.
     */
    private String getLocalizedString(String name, Object... messageFormatting) {
        return OPatchAutoHelper.getLocalizedString(name, messageFormatting);
    }

    /**
     * Hides the sudo password: a message that holds the sudo command is cut to start at it.
     */
    private static Throwable hideSudoPassword(Throwable ex) {
        final String sudoString = "sudo -S -u ";
        // A message that is null or has no sudo command is returned as the same exception object.
        if (null == ex.getMessage() || !ex.getMessage().contains(sudoString)) {
            return ex;
        }
        // The new message starts at the sudo command, dropping any text before it; e.g. "exec
        // failed: x | sudo -S -u 'u' rm -rf 'p'" becomes "sudo -S -u 'u' rm -rf 'p'".
        RemoteConnectionException remoteException = new RemoteConnectionException(
                ex.getMessage().substring(ex.getMessage().indexOf(sudoString)));
        // The cause and stack trace are carried over, so only the message changes, though the
        // result is always a RemoteConnectionException whatever the input type was.
        remoteException.initCause(ex.getCause());
        remoteException.setStackTrace(ex.getStackTrace());
        return remoteException;
    }

    /**
     * Looks up a connection handler for the host from the shared connection manager.
     */
    private RemoteConnectionHandler getHandler(HostImpl hostImpl) {
        if (_log.isLoggable(Level.FINE)) {
            _log.fine("Getting nodelist from remote:  " + hostImpl);
        }

        if (_log.isLoggable(Level.FINE)) {
            _log.fine("Obtaining remote connection handler for host " + hostImpl);
        }

        RemoteConnectionHandler handler = null;

        try {
            // Both failure kinds are logged and rethrown as ProductDriverException with the
            // original message appended; inside run these land in the catch-all and become the
            // recorded result.
            handler = OPatchAutoHelper.getRemoteConnectionManager().getRemoteConnectionHandler(hostImpl);
            return handler;
        } catch (final RemoteConnectionException e) {
            _log.throwing("Detailed Exception while creating remote connection handler : ", e.getMessage(), e);
            throw new ProductDriverException("Exception while creating remote connection handler : " + e.getMessage());
        } catch (final OPatchAutoException e) {
            _log.throwing("Detailed OPatchAutoException : ", e.getMessage(), e);
            throw new ProductDriverException("OPatchAutoException : " + e.getMessage());
        }
    }

    /**
     * Builds a new single-entry map on each call; the value is null when run succeeded, and in
     * delete mode the key is null, which HashMap permits.
     */
    public Map<Host, PatchActionResult> getResults() {
        Map<Host, PatchActionResult> results = new HashMap<Host, PatchActionResult>();
        results.put(host, _patchActionResult);
        return results;
    }

    /*
     * Checks whether the patch ID is used for rollback operation
     */
    private boolean isPatchIDForRollback() {
        // True only for a rollback command whose id option is non-empty; with options or command
        // null, as in delete mode, it stays false.
        boolean isPatchID = false;

        try {
            if (options != null && command != null && command.isRollback()) {
                isPatchID = !StringUtil.isNullOrEmpty(options.getOption("id").getValue());
            }
        } catch (OPatchAutoException ex) {
            // A failed option lookup counts as no patch ID, so the patch copy and unzip steps
            // still run.
            isPatchID = false; // If an exception occurs, default is set to false
        }

        _log.finer("Is patch ID used for rollback::" + isPatchID);
        return isPatchID;
    }

}
