/*
 * Static helpers for database patching that run shell commands (touch, mkdir, cp, a Perl unzip
 * script and cluster status commands) through GISystemCall.process, passing an owner name and
 * password with each command. Status checks build an ORACLE_HOME-prefixed command, run it and then
 * scan its normal output for fixed phrases. Name lookups walk the entities of the system instance
 * that PatchPlanner.getInstance().getConfigGraph() returns, and getDatabaseNames reads the
 * OS-specific oratab file. Version branching goes through isVersionEqalOrlater, which compares
 * with OiiiVersion. The class holds no mutable fields of its own, so the methods can be called in
 * any order.
 */
package com.oracle.glcm.patch.auto.db.product;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.oii.oiii.OiiiVersion;

public class DBPatchingUtil {

    private static final Logger _log = Logger.getLogger(DBPatchingUtil.class.getName());

    private static final int INT_ELEVEN = 11;

    private static final String PATCH_STORAGE_DIRECTORY = ".patch_storage";

    /**
     * Returns true at once when the path already exists, whatever its type or owner, and runs
     * nothing. Otherwise it passes a touch command, the owner and the password to
     * GISystemCall.process, logs the error text on failure and returns the call's isOK result.
     */
    public static boolean createNewFile(String filePath, String fileOwner, byte[] password) {
        if (new File(filePath).exists()) {
            return true;
        }

        String newFileCmd = "touch " + filePath;

        GISystemCall.ExecReturn er = GISystemCall.process(newFileCmd, fileOwner, password);

        if (!er.isOK()) {
            _log.log(Level.WARNING, er.getErrorMessage());
        }
        return er.isOK();
    }


    /**
     * Uses append=false and newLine=false, so any existing content is replaced by the given text.
     */
    public static boolean writeContentToFile(String filePath, String fileOwner, byte[] password,
                                             String content) throws IOException {
        return writeContentToFile(filePath, fileOwner, password, content, false, false);
    }

    /**
     * The file is created through GISystemCall first, so it exists before this JVM opens it; the
     * write itself then runs in this process. When creation fails, false is returned and nothing
     * is written. If writeContent throws, the exception propagates and the flag is never returned.
     */
    public static boolean writeContentToFile(String filePath, String fileOwner, byte[] password,
                                             String content, boolean append,
                                             boolean newLine) throws IOException {
        boolean createFile = createNewFile(filePath, fileOwner, password);

        if (createFile) {
            createFile = false;
            writeContent(new File(filePath), content, append, newLine);
            createFile = true;
        }

        return createFile;
    }

    /**
     * When newLine is true, the line separator is written before the content, not after it. For
     * example, appending "b" to a file that ends in "a" gives "a", a separator, then "b". When
     * append is false, FileWriter truncates the file.
     */
    public static void writeContent(File file, String content, boolean append,
                                    boolean newLine) throws IOException {
        BufferedWriter output = new BufferedWriter(new FileWriter(file, append));
        if (newLine) {
            output.newLine();
        }
        output.write(content);
        output.close();
    }

    /**
     * An existing path returns true without running a command. mkdir -p also creates any missing
     * parents; by POSIX rules -m 775 sets the mode of the last directory only, and parents get the
     * default mode.
     */
    public static boolean mkdirs(String dirPath, String fileOwner, byte[] password) {
        if (new File(dirPath).exists()) {
            return true;
        }

        String mkdirCmd = "mkdir -p  -m 775 " + dirPath;

        GISystemCall.ExecReturn er = GISystemCall.process(mkdirCmd, fileOwner, password);

        if (!er.isOK()) {
            _log.log(Level.WARNING, er.getErrorMessage());
        }
        return er.isOK();
    }

    /**
     * Returns false only when OPatch/ocm/ocm.zip exists under the given home, and true in every
     * other case.
     */
    public static boolean isOPatchGeneric(String OracleHome) {
        String ocm_zip =
            OracleHome + File.separator + "OPatch" + File.separator + "ocm" + File.separator +
            "ocm.zip";

        if (new File(ocm_zip).exists()) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Looks for OPatch/ocm.rsp first and for OPatch/ocm/bin/ocm.rsp only when the first file is
     * absent. If neither exists, it returns an empty string rather than null.
     */
    public static String getOcmRspFile(String OracleHome) {
        String ocmRspFile = "";
        String defaultLoc =
            OracleHome + File.separator + "OPatch" + File.separator + "ocm.rsp";


        if (new File(defaultLoc).exists()) {
            ocmRspFile = defaultLoc;
        }

        // Fall back to the response file under OPatch/ocm/bin.

        if (ocmRspFile == null || ocmRspFile.equals("")) {

            defaultLoc =
                OracleHome + File.separator + "OPatch" + File.separator + "ocm" + File.separator + "bin" +
                File.separator + "ocm.rsp";

            if (new File(defaultLoc).exists()) {
                ocmRspFile = defaultLoc;
            }
        }
        return ocmRspFile;
    }

    /**
     * The trailing separator is stripped first, so "/u01/db/" becomes "/u01/db" and the built
     * paths get no double separator. Any old status file is deleted before the command runs, and
     * the command receives that path through -s. The result is true only when the command succeeds
     * and its normal output is non-empty; this method never reads the status file.
     */
    public static boolean isDatabaseUp(String oracleHomePath, String username, byte[] password,
                                       String nodeName) {
        boolean isUp = false;
        oracleHomePath = PatchPlanUtils.removeFileSeperatorAtEnd(oracleHomePath);
        String stfile = oracleHomePath + File.separator + DBCommonPatchingConstants.HOME_STATUS_FILE;
        File statf = new File(stfile);
        if (statf.exists()) {
            statf.delete();
        }
        String srvctlCmd = oracleHomePath + File.separator + DBCommonPatchingConstants.HOME_STATUS_COMMAND;

        // A null or empty node name leaves out the -n option.
        if (nodeName == null || nodeName.equals("")) {
            srvctlCmd = srvctlCmd + " -o " + oracleHomePath + " -s " + stfile;
        } else {
            srvctlCmd =
                    srvctlCmd + " -o " + oracleHomePath + " -s " + stfile + " -n " + nodeName;
        }

        String env = "ORACLE_HOME=" + oracleHomePath;

        srvctlCmd = env + " " + srvctlCmd;
        GISystemCall.ExecReturn rt =
            GISystemCall.process(GISystemCall.formatSHCommand(srvctlCmd, true), username, password);

        if (rt.isOK() && !(rt.getNormalMessage().equals(""))) {

            isUp = true;
        }

        _log.info("Is database up in " + oracleHomePath + ", Node=" + nodeName + "=" + isUp);

        return isUp;
    }

    public static boolean isDBUpOnSIHA(String oracleHome, String dbname, String user,
                                       PatchTarget patchTarget, String version) {
        boolean up = false;
        StringBuffer command = new StringBuffer("");

        // Build DATABASE status command

        command.append("ORACLE_HOME=").append(oracleHome);
        command.append(" ").append(oracleHome);
        command.append(File.separator).append(DBCommonPatchingConstants.DATABASE_STATUS_COMMAND);

        if (version != null && !isDBVersionTweleve(version)) {
            command.append(" -d ").append(dbname);
        } else {
            command.append(" -db ").append(dbname);
        }

        GISystemCall.ExecReturn rt =
            GISystemCall.process(GISystemCall.formatSHCommand(command.toString(), true), user,
                                 patchTarget.getHost().getPassword());

        if (rt.isOK()) {
            int index = rt.getNormalMessage().indexOf("is running");

            if (index > 0) {
                up = true;
            }
        } else {
            if (null != rt.getErrorMessage() && rt.getErrorMessage().length() != 0) {
                _log.log(Level.WARNING, "ERROR : " + rt.getErrorMessage());
            } else {
                _log.log(Level.WARNING, "ERROR : " + rt.getNormalMessage());
            }
        }
        _log.fine("SIDB " + dbname + " status=" + up);
        return up;
    }

    /**
     * Builds and runs the same status command as isDBUpOnSIHA. It also requires the node name to
     * appear in the output at an index above 0, so a RAC One database running on another node
     * reports false for this node.
     */
    public static boolean isRACOneDBUp(String oracleHome, String dbname, String nodename,
                                       String user, PatchTarget patchTarget, String version) {
        boolean up = false;
        StringBuffer command = new StringBuffer("");

        // Build DATABASE status command

        command.append("ORACLE_HOME=").append(oracleHome);
        command.append(" ").append(oracleHome);
        command.append(File.separator).append(DBCommonPatchingConstants.DATABASE_STATUS_COMMAND);

        if (version != null && !isDBVersionTweleve(version)) {
            command.append(" -d ").append(dbname);
        } else {
            command.append(" -db ").append(dbname);
        }

        GISystemCall.ExecReturn rt =
            GISystemCall.process(GISystemCall.formatSHCommand(command.toString(), true), user,
                                 patchTarget.getHost().getPassword());

        if (rt.isOK()) {
            int index = rt.getNormalMessage().indexOf("is running");
            int indexnode = rt.getNormalMessage().indexOf(nodename);
            if (index > 0 && indexnode > 0) {
                up = true;
            }
        } else {
            if (null != rt.getErrorMessage() && rt.getErrorMessage().length() != 0) {
                _log.log(Level.WARNING, "ERROR : " + rt.getErrorMessage());
            } else {
                _log.log(Level.WARNING, "ERROR : " + rt.getNormalMessage());
            }
        }

        _log.fine("RACOne DB " + dbname + " status=" + up);
        return up;
    }


    /**
     * Scans SIDatabase entities whose host matches the target host, ignoring case, and whose
     * runs-from path equals the home location exactly. Each match overwrites dbName, and the loop
     * stops at the first match whose instance name equals instancename. So if no instance name
     * matches, the name of the last host/home match is returned, and null is returned when nothing
     * matches.
     */
    public static String getSIDBNameFromInstancename(String instancename, PatchTarget target) {
        String dbName = null;
        SystemInstance instance = PatchPlanner.getInstance().getConfigGraph().getSystemInstance();

        for (BaseClass b : instance.getEntities()) {
            if (b instanceof SIDatabase) {
                SIDatabase sidb = (SIDatabase)b;
                if (target.getHost().getHost().equalsIgnoreCase(sidb.getHost().getHostName()) &&
                    target.getHome().getLocation().equals(sidb.getRuns_from().getPath())) {
                    dbName = sidb.getDatabaseName();
                    if (instancename != null && instancename.equals(sidb.getInstanceName())) {
                        break;
                    }
                }
            }

        }
        _log.fine("SIDB name is " + dbName);
        return dbName;
    }

    /**
     * Every RAC instance on the target host whose instance name is exactly equal contributes its
     * database name. There is no break, so the last such match wins; null means no match.
     */
    public static String getRACDBNameFromInstancename(String instancename, PatchTarget target) {
        String dbName = null;
        SystemInstance instance = PatchPlanner.getInstance().getConfigGraph().getSystemInstance();

        for (BaseClass b : instance.getEntities()) {
            if (b instanceof RACDatabase) {
                RACDatabase racDB = (RACDatabase)b;
                List<RACDBInstance> insts = racDB.getDbInstances();
                for (RACDBInstance inst : insts) {

                    if (target.getHost().getHost().equalsIgnoreCase(inst.getHost().getHostName()) &&
                        inst.getInstanceName().equals(instancename)) {
                        dbName = inst.getDbRAC().getDatabaseName();
                    }

                }
            }
        }

        _log.fine("RAC DB name is " + dbName);
        return dbName;
    }

    /**
     * True when the first RAC database with this exact name also has the database type "racone";
     * the scan stops there.
     */
    public static boolean isRACOneDB(String dbname) {
        boolean isRACOneDB = false;
        SystemInstance si = PatchPlanner.getInstance().getConfigGraph().getSystemInstance();

        for (BaseClass b : si.getEntities()) {
            if (!(b instanceof RACDatabase)) {
                continue;
            }
            RACDatabase rdb = (RACDatabase)b;
            if (rdb.getDatabaseName().equals(dbname) && "racone".equals(rdb.getDatabaseType())) {
                isRACOneDB = true;
                break;
            }
        }
        _log.fine("Is rac one DB=" + isRACOneDB);
        return isRACOneDB;
    }

    /**
     * Versions before 12.1 use -d/-n, and a null version or 12.1 and later use -db/-node. Unlike
     * the database checks, up means the successful output lacks "not running", so a successful
     * call with empty output reports the instance as up.
     */
    public static boolean isDBInstanceUp(String oracleHome, String dbname, String nodename,
                                         String user, PatchTarget patchTarget, String version) {
        boolean up = false;
        StringBuffer command = new StringBuffer("");

        // Build INSTANCE status command

        command.append("ORACLE_HOME=").append(oracleHome);
        command.append(" ").append(oracleHome);
        command.append(File.separator).append(DBCommonPatchingConstants.INSTANCE_STATUS_COMMAND);

        if (version != null && !isDBVersionTweleve(version)) {
            command.append(" -d ").append(dbname);
            command.append(" -n ").append(nodename);
        } else {
            command.append(" -db ").append(dbname);
            command.append(" -node ").append(nodename);
        }

        GISystemCall.ExecReturn rt =
            GISystemCall.process(GISystemCall.formatSHCommand(command.toString(), true), user,
                                 patchTarget.getHost().getPassword());

        if (rt.isOK()) {
            int index = rt.getNormalMessage().indexOf("not running");

            if (index < 0) {
                up = true;
            }
        } else {
            if (null != rt.getErrorMessage() && rt.getErrorMessage().length() != 0) {
                _log.log(Level.WARNING, "ERROR : " + rt.getErrorMessage());
            } else {
                _log.log(Level.WARNING, "ERROR : " + rt.getNormalMessage());
            }
        }
        _log.fine("RAC DB " + dbname + " status=" + up);
        return up;
    }

    /**
     * Takes the text after "ORACLE_SID=" (11 characters) up to the next space. For "env
     * ORACLE_SID=orcl1 sqlplus", index1 is 4, the value starts at 15, the space is at 20, and
     * "orcl1" is returned. Returns null when the marker is absent or sits at index 0. The value
     * must be followed by a space.
     */
    public static String getInstNameUsingCommand(String command) {

        int index1 = command.indexOf("ORACLE_SID");
        int lastindex = 0;
        String instName = null;
        if (index1 > 0) {
            // the instance name ends at the first space after "ORACLE_SID="
            lastindex =
                    command.indexOf(" ", index1 + "ORACLE_SID=".length());

            instName = command.substring(index1 + "ORACLE_SID=".length(), lastindex);
        }
        return instName;
    }


    /**
     * Reverse lookup in a map whose keys are database names and whose values are instance names.
     * The first entry in HashMap iteration order wins, and that order is unspecified when several
     * keys share an instance. Returns "" rather than null when the map is null or nothing matches.
     */
    public static String getDbNameUsingInstName(HashMap<String, String> localNodeInstancesMap,
                                                String instName) {
        String dbname = "";
        if (localNodeInstancesMap != null) {

            Set<Map.Entry<String, String>> set = localNodeInstancesMap.entrySet();
            Map.Entry<String, String> me = null;

            for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
                me = (Map.Entry<String, String>)iterator.next();
                if (me != null && me.getValue() != null && me.getValue().equals(instName)) {
                    dbname = me.getKey();
                    break;
                }
            }
        }
        _log.fine("DB name using instance name is =" + dbname);

        return dbname;
    }

    public static boolean isAIXPlatform() {
        String osname = getOsName();
        if (osname.equalsIgnoreCase("AIX")) {
            return true;
        }
        return false;
    }

    /**
     * Defaults to an empty string, so callers' equalsIgnoreCase calls never receive null.
     */
    public static String getOsName() {
        String osname = System.getProperty("os.name", "");
        return osname;
    }

    public static boolean isVersionEqalOrlater(String versionToCompare, String baseVersion) {
        OiiiVersion baseVersionObj = new OiiiVersion(baseVersion);
        OiiiVersion versionToCompareObj = new OiiiVersion(versionToCompare);
        return (versionToCompareObj.equals(baseVersionObj) ||
                versionToCompareObj.laterThan(baseVersionObj)) ? true : false;
    }

    public static boolean isDBVersionTweleve(String primarypatchVersion) {
        return isVersionEqalOrlater(primarypatchVersion, "12.1");
    }

    public static boolean isDBVersionEleven(String primarypatchVersion) {
        return (primarypatchVersion.startsWith("11.2.0.2") ||
                primarypatchVersion.startsWith("11.2.0.3") || primarypatchVersion.startsWith("11" +
                                                                                             ".2" + ".0" + ".4")) ?
               true : false;
    }


    /**
     * Maps each oratab entry name to its home. It returns an empty map when the location is "n/a"
     * or the file is missing. On a read error it logs and returns the entries read so far.
     */
    public static HashMap<String, String> getDatabaseNames() {
        HashMap<String, String> map = new HashMap<String, String>();
        String oratabLoc = getOratabLocation();

        if (oratabLoc.equals("n/a") || !new File(oratabLoc).exists()) {
            return map;
        }
        try {
            BufferedReader br =
                new BufferedReader(new InputStreamReader(new FileInputStream(new File(oratabLoc))));
            String line = null;

            while ((line = br.readLine()) != null) {
                // Skips blank lines, comment lines and entries whose name starts with "+".
                if ((line.trim().equals("")) || (line.startsWith("#")) || (line.startsWith("+"))) {
                    continue;
                }
                // slprod:/ade/test:N
                String[] nameline = line.split(":");

                // An entry needs at least three fields, so "name:home" with no flag field is
                // skipped. When a name appears twice, the later line replaces the earlier one.
                if (nameline.length > 2) {
                    map.put(nameline[0], nameline[1]);
                }

            }
            br.close();
        } catch (FileNotFoundException e) {
            _log.severe("File \"" + oratabLoc + "\" does not exist. Error msg=" + e.getMessage());
        } catch (IOException e) {
            _log.severe("Exception in reading oratab file. Error msg=" + e.getMessage());
        }

        return map;

    }

    /**
     * Linux and AIX honor the oratab.location system property, with /etc/oratab as the default.
     * HP-UX and SunOS use a fixed path. Windows and any other OS get the "n/a" marker that
     * getDatabaseNames checks for.
     */
    public static String getOratabLocation() {
        String oratab = "";
        if (ComdevHelper.isWindows()) {
            oratab = "n/a";
        } else {
            String osname = getOsName();
            if (osname.equalsIgnoreCase("Linux") || osname.equalsIgnoreCase("AIX")) {
                oratab = System.getProperty("oratab.location", "/etc/oratab");
            } else if (osname.equalsIgnoreCase("HP-UX") || osname.equalsIgnoreCase("SunOS")) {
                oratab = "/var/opt/oracle/oratab";
            } else {
                oratab = "n/a";
            }
        }
        return oratab;
    }

    /**
     * The folder name is the zip file name up to its first dot, so "p123_db.zip" gives "p123_db"
     * and "a.b.zip" gives "a". OPATCH_AUTO_DBTMP is appended to homeLocation with no separator
     * added. All work happens only when the JVM user differs from the home owner; otherwise null
     * is returned. The archive is extracted into the parent directory, and the existence of
     * parent/folderName alone decides whether extraction runs.
     */
    public static String getUpdatePatchLocation(String ohOwner, String homeLocation,
                                                byte[] passwd) throws OPatchAutoException {

        String zipPatchLocation = System.getProperty(DBProductParameterConstants.PATCH_ZIP_FILE_LOC.getValue());
        File zipFile = new File(zipPatchLocation);
        String folderName = zipFile.getName().split("\\.")[0];

        File patchLocationParentFile = new File(homeLocation + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP);
        File patchLocationFile =
            new File(patchLocationParentFile.getAbsolutePath() + File.separator + folderName +
                     File.separator);

        String currentUser = System.getProperty("user.name");
        boolean updatePatchLoc = false;
        if (!currentUser.equals(ohOwner)) {
            if (!patchLocationParentFile.exists()) {

                // Failure to create the directory aborts with an exception. deleteOnExit is
                // registered only for a directory made here, and File removes it at exit only if
                // it is empty then.
                boolean ret = mkdirs(patchLocationParentFile.getAbsolutePath(), ohOwner, passwd);

                if (!ret) {
                    throw new OPatchAutoException("Failed to create directory." +
                                                  patchLocationParentFile.getAbsolutePath());
                }
                patchLocationParentFile.deleteOnExit();
            }

            if (!patchLocationFile.exists()) {

                String perlPath =
                    homeLocation + File.separator + "perl" + File.separator + "bin" +
                    File.separator + "perl";
                String scriptPath =
                    homeLocation + File.separator + "OPatch/auto/database/bin/ZipUnzip.pl unzip ";

                String command =
                    perlPath + " " + scriptPath + zipPatchLocation + " " +
                    patchLocationParentFile.getAbsolutePath();

                GISystemCall.ExecReturn ret = GISystemCall.process(command, ohOwner, passwd);

                if (!ret.isOK()) {
                    throw new OPatchAutoException("Failed to unzip files on path." +
                                                  patchLocationFile.getAbsolutePath() + "Error::" +
                                                  ret.getErrorMessage());
                }
            }
            updatePatchLoc = true;
        }

        String patchLoc = updatePatchLoc ? patchLocationFile.getAbsolutePath() : null;
        return patchLoc;
    }

    /**
     * Runs the same ZipUnzip.pl unzip command as getUpdatePatchLocation, as the given owner.
     * Failure throws an exception instead of returning false, so any return from this method is
     * true.
     */
    public static boolean unzip(String oracleHomeLoc, String zipFilePath, String destLoc,
                                String ohOwner, byte[] passwd) throws OPatchAutoException {
        String perlPath =
            oracleHomeLoc + File.separator + "perl" + File.separator + "bin" + File.separator +
            "perl";
        String scriptPath =
        oracleHomeLoc + File.separator + "OPatch/auto/database/bin/ZipUnzip.pl unzip ";

        String command = perlPath + " " + scriptPath + zipFilePath + " " + destLoc;

        GISystemCall.ExecReturn ret = GISystemCall.process(command, ohOwner, passwd);

        if (!ret.isOK()) {
            throw new OPatchAutoException("Failed to unzip files on path." + destLoc);
        }
        return ret.isOK();
    }

    /**
     * Appends a separator and ".patch_storage", so "/u01/db" gives "/u01/db/.patch_storage".
     */
    public static String getPatchStorageDirectoryPath(String oracleHomePath) {
        StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator).append(getPatchStorageName());
        return buff.toString();
    }

    public static String getPatchStorageName() {
        return ".patch_storage";
    }

    /**
     * Follows the same OS branching as getOratabLocation but has no system-property override.
     */
    public static String getOLRLocation() {
        String olrLoc = "";
        if (ComdevHelper.isWindows()) {
            olrLoc = "n/a";
        } else {
            String osname = getOsName();
            if (osname.equalsIgnoreCase("Linux") || osname.equalsIgnoreCase("AIX")) {
                olrLoc = "/etc/oracle/olr.loc";
            } else if (osname.equalsIgnoreCase("HP-UX") || osname.equalsIgnoreCase("SunOS")) {
                olrLoc = "/var/opt/oracle/olr.loc";
            } else {
                olrLoc = "n/a";
            }
        }

        return olrLoc;
    }


    /**
     * Runs as the JVM's own user with a null password, and adds -n only for a non-null node name.
     * The stack counts as up only when the successful output contains every entry of
     * CRS_STACK_UP_MSGS. The loop checks them all without stopping early, and an empty array would
     * count as up whenever the command succeeds.
     */
    public static boolean isClusterwareUp(String oracleHomePath, String nodeName) {
        boolean isUp = false;

        String crsCmd = oracleHomePath + File.separator + DBCommonPatchingConstants.CRS_STACK_CHECK_COMMAND;
        if (nodeName != null) {
            crsCmd = crsCmd + " -n " + nodeName;
        }

        GISystemCall.ExecReturn rt = GISystemCall.process(crsCmd, System.getProperty("user.name"), null);
        if (rt.isOK()) {
            String msg = rt.getNormalMessage();

            boolean all = true;
            for (int i = 0; i < DBCommonPatchingConstants.CRS_STACK_UP_MSGS.length; i++) {
                if (!msg.contains(DBCommonPatchingConstants.CRS_STACK_UP_MSGS[i])) {
                    all = false;
                }
            }
            if (all) {
                isUp = true;
            }
        }
        return isUp;
    }

    /**
     * The trailing space lets callers append the source path directly; directories get a
     * recursive, forced copy.
     */
    public static String getCopyCmd(File source) {
        if (source.isDirectory()) {
            return "cp -rf ";
        } else {
            return "cp ";
        }
    }

    /**
     * destFilePath is joined directly with the file name, so it must end with a separator:
     * "/tmp/d/" plus "a.txt" gives "/tmp/d/a.txt". An existing target returns true untouched
     * unless replaceExistingFile is set. In that case this JVM deletes it first, and File.delete
     * does not remove a non-empty directory. The copy then runs through GISystemCall with the
     * given owner.
     */
    public static boolean copyFileToDestLoc(File file, String destFilePath, String fileOwner,
                                            byte[] password,
                                            boolean replaceExistingFile) throws OPatchAutoException {
        String destFileName = destFilePath + file.getName();
        if (new File(destFileName).exists()) {
            if (!replaceExistingFile) {
                return true;
            } else {
                new File(destFileName).delete();
            }
        }

        String copyCmd = getCopyCmd(file) + file.getAbsolutePath() + " " + destFilePath;

        GISystemCall.ExecReturn er = GISystemCall.process(copyCmd, fileOwner, password);

        if (!er.isOK()) {
            _log.log(Level.WARNING, er.getErrorMessage());
        }
        return er.isOK();
    }

    /**
     * Logs each product type it inspects and returns true at the first type whose string equals
     * the CRS product type value.
     */
    public static boolean isCrsHome(Home home) {
        boolean isCrsHome = false;
        Set<ProductType> productTypes = home.getProductTypes();
        Iterator<ProductType> itr = productTypes.iterator();

        while (itr.hasNext()) {
            ProductType productType = itr.next();
            String type = productType.getType();
            _log.info("type: " + type);
            if (type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
                isCrsHome = true;
                break;
            }
        }

        _log.info("isCrsPatchingRequested: " + isCrsHome);
        return isCrsHome;
    }
}
