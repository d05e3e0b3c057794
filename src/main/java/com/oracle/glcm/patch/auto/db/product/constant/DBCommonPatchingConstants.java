/*
 * Holds shared string constants for database patching: property and session keys, version strings,
 * OS names, command fragments and path pieces. Several constants are built from others when the
 * class is initialised. Those that use File.separator take the separator of the platform running
 * the code. Because it is an interface, any implementing class can use these names unqualified,
 * and every field is implicitly public, static and final.
 */
package com.oracle.glcm.patch.auto.db.product.constant;

import java.io.File;

public interface DBCommonPatchingConstants {
	static final String ADMIN_POLICY_MIXED_DB = "ADMIN_POLICY_MIXED_DB";
	static final String ADMIN_MANAGED_DB = "adminManagedDB";
	static final String POLICY_MANAGED_DB = "policyManagedDB";
	static final String DB_INSTANCE_RUNNING = "yes";
	static final String DB_INSTANCE_NOT_RUNNING = "no";
	static final String ORACLE_HOME = "oracleHome";
	static final String TWELVE_G_VERSION = "12.1.0.0.0"; // No I18N
	static final String ELEVEN_G_VERSION = "11.2.0.2.0";
	static final String OPATCH_PATH_PROPERTY = "OPatch.PATH";
	static final String OPATCH_PATH = "PATH";
	/**
	 * Evaluates to "/bin" on Unix-like systems and "\bin" on Windows; the leading separator lets
	 * it be appended straight to a directory path.
	 */
	static final String BIN_PATH = File.separator + "bin"; // No I18N
	static final String SU_CMD = "su"; // No I18N
	static final String BASH_CMD = "bash"; // No I18N
	static final String SUDO_CMD = "sudo";
	static final String USR_BIN_PATH = File.separator + "usr" + File.separator
			+ "bin"; // No I18N
	static final String USR_LOCAL_BIN_PATH = File.separator + "usr"
			+ File.separator + "local" + File.separator + "bin"; // No I18N
	static final String SOLARIS = "SunOS";
	static final String LINUX = "Linux";
	static final String AIX = "AIX";
	static final String HPUX = "HP-UX";
	static final String BUNDLE_XML = "bundle.xml";
	static final String TWELVE_TWENTY_VERSION = "12.2.0.0";
	static final String TWELVE_TEN_TWENTY_VERSION = "12.1.0.2";
	static final String TWELVE_TEN_TEN_VERSION = "12.1.0.1";
	static final String TWELVE_ONE_VERSION = "12.1";
	static final String ELEVEN_TWENTY_FOUR_VERSION = "11.2.0.4";
	static final String ELEVEN_TWENTY_THREE_VERSION = "11.2.0.3";
	static final String ELEVEN_TWENTY_TWO_VERSION = "11.2.0.2";
	/**
	 * Holds only the major version, unlike the dotted version strings above.
	 */
	static final String ELEVEN_VERSION = "11"; // No i18N
	static final String NOT_APPLICABLE = "n/a"; // No i18N
	static final String SYSTEM_PROPERTY_CUSTOM_INV_PTR_LOC = "oracle.installer.custom_inventory"; // No i18N
	static final String EXE_EXTENSION = ".exe"; // No i18N
	static final String BIN_EXTENSION = ".bin"; // No i18N
	static final String BIN = "bin"; // No i18N
	static final String CRSCTL = "crsctl";
	/**
	 * Has no leading separator, so the result "bin/crsctl" is relative and has to be joined to a
	 * home directory before it can run.
	 */
	static final String CRSCTL_COMMAND = BIN + File.separator + CRSCTL; // No i18N
	/**
	 * Gives "bin/crsctl check cluster" on Unix-like systems.
	 */
	static final String CRS_STACK_CHECK_COMMAND = CRSCTL_COMMAND + " check cluster"; // No i18N
	/**
	 * final fixes only the array reference; any code that reads the field can still reassign its
	 * three elements.
	 */
	static final String[] CRS_STACK_UP_MSGS = { "CRS-4537", "CRS-4529",
			"CRS-4533" }; // No i18N
	static final String OUI_DIR = "oui";
	static final String HOME_STATUS_FILE = "srvm" + File.separator + "admin"
			+ File.separator + "stathome.txt"; // No i18N
	static final String SRVCTL = "srvctl";
	static final String SRVCTL_COMMAND = BIN + File.separator + SRVCTL; // No i18N
	/**
	 * Is written with literal slashes, so unlike the File.separator paths it does not change by
	 * platform.
	 */
	static final String SLIBCLEAN_CMD = "/usr/sbin/slibclean";
	/**
	 * Gives "bin/srvctl status home", sharing the relative srvctl prefix with the instance and
	 * database status commands below.
	 */
	static final String HOME_STATUS_COMMAND = SRVCTL_COMMAND + " status home"; // No i18N
	static final String ORATAB_LOC_LINUX = "/etc/oratab";
	static final String ORATAB_LOC_DEFAULT = "/var/opt/oracle/oratab";
	static final String CREATE_NEW_FILE_CMD = "touch";
	/**
	 * The trailing space here and on the next two commands lets an argument be appended directly;
	 * for example, MKDIR_CMD + "/tmp/x" gives "mkdir -p /tmp/x".
	 */
	static final String COPY_FILE_CMD = "cp ";
	static final String COPY_DIR_CMD = "cp -rf ";
	static final String MKDIR_CMD = "mkdir -p ";
	static final String REBOOT_PATCHING_ERROR_MSG = "CLSRSC-400: A system reboot is required to continue installing.";
	static final String YES_QUIT_OPTION = "[y|q]";
	/**
	 * The option text is joined with no space, so the prompt ends "...immediately[y|q]:".
	 */
	static final String INTERACTIVE_MSG = "Enter 'y' to execute the above command, 'q' to terminate the patching session immediately"
			+ YES_QUIT_OPTION + ":"; // No i18N
	static final String ECHO_COMMAND = "echo";
	static final String SQL_PATCH = "SqlPatch";
	static final String ROOTCRS_PL = "rootcrs.pl";
	static final String ROOTHAS_PL = "roothas.pl";
	static final String INSTANCE_STATUS_COMMAND = SRVCTL_COMMAND + " status instance";
	static final String DATABASE_STATUS_COMMAND = SRVCTL_COMMAND + " status database";
	static final String OSYS_BUILD_FILE = "generated_on";
	static final String EMPTY_STRING = ""; 
	static final String OPLAN = "Oplan";
	static final String OSYSCORE = "DB System model";
	static final String OPATCHAUTODB = "OpatchautoDB";
	static final String APPLY = "apply";
	static final String ROLLBACK = "rollback";
	static final String ROOT = "root";
	static final String SH_CMD = "sh";
	/**
	 * Is padded with spaces on both sides so it can sit between two other command words without
	 * extra joining.
	 */
	static final String PERMISSION_TO_GROUP = " -m 775 ";
	static final String CUSTOM_README_FILE_PATH = "CUSTOM_README_FILE_PATH";
	static final String OUI_LOCATION = "OPatch.OUI_LOCATION";
	static final String SYSTEM_PROPERTY_OUI_LOC = "oracle.installer.oui_loc"; // No i18N
	static final String SYSTEM_PROPERTY_LIB_LOC = "oracle.installer.library_loc"; // No i18N
	static final String SYSTEM_PROPERTY_STARTUP_LOC = "oracle.installer.startup_location"; // No i18N
	/**
	 * Leading and trailing separators let it be appended to a home path and followed by a file
	 * name; for example, "/u01/app/db" becomes "/u01/app/db/OPatch/auto/dbsessioninfo/".
	 */
	static final String OPATCH_AUTO_DBSESSIONINFO = File.separator + "OPatch" + File.separator + "auto" + File.separator + "dbsessioninfo" + File.separator; // No i18N
	static final String OPATCH_AUTO_DBTMP = File.separator + "OPatch" + File.separator + "auto" + File.separator + "dbtmp" + File.separator; // No i18N
	static final String OPATCH_AUTO_DBTMP_DIR = File.separator + "dbtmp" + File.separator; // No i18N
	static final String NAPPLY = "napply"; // No i18N
	static final String NROLLBACK = "nrollback"; // No i18N
	static final String ROOTCRS_FILE_TEMP_LOC = "OPatchauto.ROOTCRS_PL_FILE_TEMP_LOC"; // No i18N
	static final String COMMA_SEPARATOR = ",";
	static final String EM_BACKPORT_TO_EXCLUDE_SPECIAL_SCRIPTS = "EMBackportToExcludeSpecialScripts";
	/**
	 * Unlike the paths above, it has no leading separator and ends with a space, giving
	 * "OPatch/opatchauto " ready for a subcommand to follow.
	 */
	static final String OPATCHAUTO_SCRIPT = "OPatch" + File.separator + "opatchauto ";
	static final String OPATCH_AUTO_DBTMP_INSTANCE = File.separator + "OPatch" + File.separator + "auto" + File.separator + "dbtmp" + File.separator + "instance" + File.separator;
	/**
	 * Ends at the script file itself, so it takes a leading separator but no trailing one:
	 * "/OPatch/auto/database/bin/OPatchAutoDB.pl".
	 */
	static final String OPATCHAUTO_DB_SCRIPT = File.separator + "OPatch"
			+ File.separator + "auto" + File.separator + "database"
			+ File.separator + "bin" + File.separator + "OPatchAutoDB.pl";
	static final String SQL_CONNECTION_PORT = "1521";
	static final String PATCH_ID_FOR_ROLLBACK = "PATCH_ID_ROLLBACK";
	/**
	 * These three log-directory fragments follow the same leading-and-trailing-separator pattern
	 * as the dbtmp paths.
	 */
	static final String CFGTOOLLOGS_OPATCHAUTO = File.separator + "cfgtoollogs"
			+ File.separator + "opatchauto" + File.separator;
	static final String CFGTOOLLOGS_OPATCHAUTODB = File.separator + "cfgtoollogs"
			+ File.separator + "opatchautodb" + File.separator;
	static final String CFGTOOLLOGS_OPLAN = File.separator + "cfgtoollogs"
			+ File.separator + "oplan" + File.separator;
}
