/*
 * Builds a topology description of the local cluster and writes it to an XML file, acting as a
 * command-line entry point. main reads the home from the OPatch.ORACLE_HOME system property, and
 * initalize then prepares the environment and points ORACLE_HOME at the grid home. process then
 * loads resource bundles, starts logging, validates the options and creates the system instance,
 * so initalize must run before process. Every helper reads options from the shared argsList, where
 * an option's value is the element right after it. Any OPatchAutoException ends the run with its
 * message ID as the process exit status.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.OPatchautoBootStrappingConstants;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.DBToOhConvertor;
import com.oracle.glcm.patch.auto.db.product.driver.crs.CrsProductDriver;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;
import com.oracle.glcm.patch.auto.db.product.summary.AdminPolicyManagedHomeDetails;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationController;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationPhase;
import com.oracle.glcm.patch.auto.db.utils.WalletHelper;

import dbmodel.SystemInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

/**
 * 
 * This class is entry point of the code.
 *
 */
public class TopologyCreator {

	/**
	 * Used by createSystemInstance to log failures; the FINEST level also decides whether stack
	 * traces are printed.
	 */
	Logger logger = Logger.getLogger(TopologyCreator.class.getName());
	
	private static final String HOME_KEY = "-oh";
	private static final String LOG_LEVEL = "-logLevel";
	private static final String DATABASE_KEY = "-database";
	private static final String INV_PTR_LOC_KEY = "-invPtrLoc";
	private static final String ANALYZE_KEY = "-analyze";
	private static final String VERSION_KEY = "-version";
	private static final String HELP_KEY = "-help";
	private static final String OCMRF_KEY = "-ocmrf";
	private static final String OPATCH_AUTO_DB_NAMESPACE = "opatchautodb";
	private static final String SYSTEM_CONFIG_LOG  = "systemconfig";
	private static final String LOG_FILENAME_DATE_FORMAT = "yyyy-MM-dd_hh-mm-ssa";
	private static final String DEFAULT_LOG_DIR = "cfgtoollogs";
	/**
	 * Static default of INFO; initLogFactory replaces it with the value following -logLevel when
	 * that option is given.
	 */
	private static String logLevel = Level.INFO.getName();
	/**
	 * Copy of the command-line arguments. Options are found with indexOf, so only the first
	 * occurrence of an option counts, and its value is read from the next index.
	 */
	private ArrayList<String> argsList;
	
	static {
		// Runs once when the class loads, so the bundles are managed before main builds any
		// message.
		OPatchAutoHelper.manageResourceBundles();
	}
	
	public static void main(String[] args) {
		int result = 0;
		String oracleHome = System.getProperty("OPatch.ORACLE_HOME");
		TopologyCreator creator = new TopologyCreator();
		try {
			creator.initalize(args, oracleHome);
			creator.process(args, oracleHome);
		} catch (OPatchAutoException e) {
			// The exception's message ID becomes the exit status; a run without an exception exits
			// with 0.
			result = e.getMessageID();
			// Validation failures are not reported here because validate has already reported each
			// failure itself.
			if (result != OPatchautoBootStrappingConstants.TOPOLOGY_CREATOR_VALIDATION_FAIL) {
				Reporting.report(e.getMessage());
			}
		}
		System.exit(result);
	}

	/**
	 * Spelled as it stands. Builds argsList and checks the inventory pointer before the
	 * environment is set up, because setupEnvironment receives that path.
	 */
	private void initalize(String[] args, String oracleHome) throws OPatchAutoException {
		this.argsList = new ArrayList<String>();
		if (args != null) {
			this.argsList.addAll(Arrays.asList(args));
		}

		int invPtrLoc = argsList.indexOf(INV_PTR_LOC_KEY);
		String invPtrStr = null;
		if (invPtrLoc != -1) {
			int valIndex = invPtrLoc + 1;
			// The value must exist and must name an existing regular file, so a directory or a
			// missing trailing value both fail.
			if (!indexExists(valIndex) || !(new File(argsList.get(valIndex))).exists() ||
					!(new File(argsList.get(valIndex))).isFile()) {
				throw new OPatchAutoException(Integer.toString(72039, 245), new Object[0]);
			}
			invPtrStr = argsList.get(valIndex);
		}
		//setup environment properties
		DBPatchingHelper.setupEnvironment(oracleHome, invPtrStr);

		// Read only after setupEnvironment, so the cluster lookup sees the prepared environment;
		// the grid home then becomes the ORACLE_HOME system property.
		String giHome = ClusterInformationLoader.getInstance().getGridHome();

		System.setProperty("ORACLE_HOME", giHome);
	}

	/**
	 * Rebuilds argsList from the same args, so it holds the same contents that initalize produced.
	 */
	private void process(String[] args, String oracleHome) throws OPatchAutoException {
		this.argsList = new ArrayList<String>();
		if (args != null) {
			this.argsList.addAll(Arrays.asList(args));
		}
		loadResourceBundle();
		// Logging is set up before validate, so validation reports follow the line that names the
		// log file.
		initLogFactory(oracleHome);
		if(validate()){
			createSystemInstance();
		}	
		else {
			throw new OPatchAutoException("Validation failed", OPatchautoBootStrappingConstants.TOPOLOGY_CREATOR_VALIDATION_FAIL);
		}
	}
	
	private void loadResourceBundle() throws OPatchAutoException{
		Set<String> resourceBundles = DBPatchingHelper.getDBResourceBundles();
		if (resourceBundles != null) {
			Iterator<String> it = resourceBundles.iterator();
			while (it.hasNext()) {
				String resourceBundle = it.next();
				ResourceBundleManager.manageBundle("opatchauto", 
						resourceBundle, OPatchAutoHelper.getPluginClassLoader());
			}
		}
	}

	private void createSystemInstance() throws OPatchAutoException {
		Map<WalletHelper.CredentialType, String> walletInfo = null;
		int walletIndex = argsList.indexOf("-wallet");
		if (walletIndex != -1) {
			// The element after -wallet is the wallet location; -wallet.password is optional, and
			// when it is absent a null password is passed.
			String walletLoc = argsList.get(walletIndex + 1);
			int walletPassIndex = argsList.indexOf("-wallet.password");
			char[] pass = null;
			if (walletPassIndex != -1) {
				String walletPass = argsList.get(walletPassIndex + 1);
				if (walletPass != null) {
					pass = walletPass.toCharArray();
				}
			}
			walletInfo = WalletHelper.getWalletInformationForLocalHost(new File(walletLoc), pass);		
		}
		
		SystemInstance systemInstance = null;
		int containsOHOptIndex = argsList.indexOf(HOME_KEY);
		int containsDBOptIndex = argsList.indexOf(DATABASE_KEY);
		List<String> oracleHomes = new ArrayList<String>();
		// -oh is checked before -database; validate has already rejected runs that give both
		// options.
		if (containsOHOptIndex != -1) {
			int valIndex = containsOHOptIndex + 1;
			oracleHomes = getOracleHomeList(valIndex);
		}
		else if(containsDBOptIndex != -1) {
			int valIndex = containsDBOptIndex + 1;
			oracleHomes = updateOhWithDatabase(valIndex);
		}
		try {
			CrsProductDriver crsPD = null;
			// A wallet selects the driver that takes the wallet password; otherwise the driver for
			// root access is used.
			if (walletInfo != null) {
				String pass = walletInfo.get(WalletHelper.CredentialType.PASSWORD);
				crsPD = CrsProductDriver.getCrsProductDriverForNonRootAccess(pass);
			}
			else {
				crsPD = CrsProductDriver.getCrsProductDriverForRootAccess();
			}
			// With neither -oh nor -database the list stays empty and the no-argument build is
			// used.
			if (oracleHomes.isEmpty()) {
				systemInstance = crsPD.buildSystemInstance();
			}
			else {
				systemInstance = crsPD.buildSystemInstance(oracleHomes);
			}
			if (systemInstance == null) {
				throw new OPatchAutoException(Integer.toString(72050, 245), new Object[0]);
			}
			// Databases that the driver reports for skipping are stored before the XML is written.
			writeAdminPolicyManagedSkippedDBDetails(crsPD.getDBForSkipping());
			systemInstance.writeFile(createSystemInstanceXML());
		} catch (FileNotFoundException e) {
			logger.log(Level.SEVERE, "Not able to write system instance details ");
			throw new OPatchAutoException(Integer.toString(72035), OPatchautoBootStrappingConstants.TOPOLOGY_CREATOR_CONFIG_CREATION_FAILED);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Not able to retrieve system instance details :: " +
					e.getMessage() + "\n");
			if (logger.isLoggable(Level.FINEST)) {
				e.printStackTrace();
			}
			throw new OPatchAutoException(Integer.toString(72050), OPatchautoBootStrappingConstants.TOPOLOGY_CREATOR_CONFIG_CREATION_FAILED);
		}
	}
	
	/**
	 * Null or empty input writes nothing; otherwise the skipped entries are added and stored in
	 * one pass.
	 */
	private void writeAdminPolicyManagedSkippedDBDetails(Map<String, String> dbList) {
		if(dbList == null || dbList.isEmpty()){
			return;
		}
		AdminPolicyManagedHomeDetails dbDetails = new AdminPolicyManagedHomeDetails();	 
		dbDetails.addSkippedHomeToList(dbList);
		dbDetails.storeInformation();
	}

	/**
	 * The whole -database value is passed to the converter unsplit. Converter failures are
	 * rethrown with the DB-to-OH message ID, which main then uses as the exit status.
	 */
	private List<String> updateOhWithDatabase(int valIndex) throws OPatchAutoException {
		List<String> homeList = new ArrayList<String>();
		if (valIndex != -1) {
			String database = argsList.get(valIndex);
			if (database != null) {
				DBToOhConvertor dbtoohConvertor = new DBToOhConvertor();
				try {
					homeList = dbtoohConvertor.getHomeFromDatabase(database);
				} catch (OPatchAutoException e) {
					throw new OPatchAutoException(e.getMessage(), OPatchautoBootStrappingConstants.TOPOLOGY_CREATOR_DB_TO_OH_FAILED);
				}
			}
		}
		return homeList;
	}

	/**
	 * The new file gets the same owner as oraInst.loc in the planner's oracle home. The file name
	 * is built from the final path component of the first argument, so "/x/apply" gives
	 * /tmp/opatch_gi_apply_config.xml.
	 */
	private File createSystemInstanceXML() {
		String oracleHome = PatchPlanner.getInstance().getOPlanEnv().getOracleHome();
		String crsOwner = OUIDriver.checkFileOwner(new File(oracleHome, "oraInst.loc"));
		// the file stays in /tmp and is made anew, not written through a file or link that is there already
		String filePath = "/tmp/opatch_gi_" + new File(argsList.get(0)).getName() + "_config.xml";
		new File(filePath).delete();
		DBPatchingUtil.createNewFile(filePath, crsOwner, null);
		File configXML = new File(filePath);
		return configXML;		
	}

	/**
	 * Returns false as soon as an argument problem has been reported. Otherwise it fills
	 * ValidationParam slots indexed by ValidationParamKey ordinals and returns true only when the
	 * controller reports no failures.
	 */
	private boolean validate() {
		
		int ohOptionIndex = this.argsList.indexOf(HOME_KEY);
		int databaseKeyIndex = this.argsList.indexOf(DATABASE_KEY);
		if (ohOptionIndex != -1 && databaseKeyIndex != -1) {
			Reporting.report(OPatchAutoHelper.getPublishedMessage("68024",
					new Object[]{HOME_KEY,DATABASE_KEY}));
			return false;
		}
		List<String> oracleHomes = new ArrayList<String>();
		ValidationParam params = new ValidationParam();
		// With -oh, the homes come from its comma list; otherwise the single home comes from the
		// planner environment, and a null or empty home fails.
		if (ohOptionIndex != -1) {
			int valIndex = ohOptionIndex + 1;
			if (indexExists(valIndex) == false) {				
				Reporting.report(OPatchAutoHelper.getPublishedMessage(
						Integer.toString(72037),new Object[]{}));
				return false;
			}
			oracleHomes = getOracleHomeList(valIndex);
			params.set(ValidationParamKey.HOME_KEY_OPTION.ordinal(), new Boolean(true));
		}
		else {
			String oracleHome = PatchPlanner.getInstance().getOPlanEnv().getOracleHome();
			if (StringUtil.isNullOrEmpty(oracleHome)) {				
				Reporting.report(OPatchAutoHelper.getPublishedMessage(
						Integer.toString(72038),new Object[]{}));
				return false;
			}
			oracleHomes.add(oracleHome);
			params.set(ValidationParamKey.HOME_KEY_OPTION.ordinal(),new Boolean(false));
		}
		int invPtrLoc = this.argsList.indexOf(INV_PTR_LOC_KEY);
		if (invPtrLoc != -1) {
			int valIndex = invPtrLoc + 1;
			if (indexExists(valIndex) == false || !(new File(this.argsList.get(valIndex))).exists() ||
					!(new File(this.argsList.get(valIndex))).isFile()) {
				Reporting.report(OPatchAutoHelper.getPublishedMessage(
						Integer.toString(72039),new Object[]{}));
				return false;
			}
			params.set(ValidationParamKey.INV_PTR_LOC.ordinal(), this.argsList.get(valIndex));
		}

		int ocmrfIndex = this.argsList.indexOf(OCMRF_KEY);
		String ocmrfFile = "";
		// A -ocmrf option without a following value is tolerated, and the empty string is passed
		// on.
		if (ocmrfIndex != -1 && this.argsList.size() > (ocmrfIndex + 1)) {
			ocmrfFile = this.argsList.get(ocmrfIndex + 1);
		}
		params.set(ValidationParamKey.OCMRF_FILE.ordinal(), ocmrfFile);
		// The first argument is taken as the operation, so args must not be empty at this point.
		params.set(ValidationParamKey.OPERATION.ordinal(), this.argsList.get(0));
		
		List<String> databaseNames = new ArrayList<String>();
		if (databaseKeyIndex != -1) {
			int valIndex = databaseKeyIndex + 1;
			if (indexExists(valIndex) == false) {		
				Reporting.report(OPatchAutoHelper.getPublishedMessage(
						Integer.toString(72040),new Object[]{}));
				return false;
			}
			String databaseValue = this.argsList.get(valIndex);
			// A comma list such as "db1,db2" becomes the names db1 and db2.
			String[] databaseList = databaseValue.split(",");
			databaseNames.addAll(Arrays.asList(databaseList));
			params.set(ValidationParamKey.DATABASE_KEY_OPTION.ordinal(), new Boolean(true));
			params.set(ValidationParamKey.DATABASE.ordinal(), databaseNames);
		}
		else {
			params.set(ValidationParamKey.DATABASE_KEY_OPTION.ordinal(), new Boolean(false));
		}
		
		params.set(ValidationParamKey.ANALYZE_OPTION.ordinal(), this.argsList.indexOf(ANALYZE_KEY) != -1);
		params.set(ValidationParamKey.HELP_OPTION.ordinal(), this.argsList.indexOf(HELP_KEY) != -1);
		params.set(ValidationParamKey.VERSION_OPTION.ordinal(), this.argsList.indexOf(VERSION_KEY) != -1);
		params.set(ValidationParamKey.ORACLE_HOMES.ordinal(), oracleHomes);
		params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), ValidationPhase.PRODUCT_INITIALISATION);

		DBValidationController validationController = new DBValidationController();
		List<ValidationResult> failedValidations = validationController.invoke(params);
		boolean status = true;
		// Each failure is reported with its error code followed by a blank line; WRONG_OH_ARGUMENT
		// also reports its payload of invalid homes and the -oh option name.
		if (!failedValidations.isEmpty()) {
			status = false;
			for (ValidationResult result : failedValidations) {
				if (result.getFailureReason() == DBValidationFailureReason.WRONG_OH_ARGUMENT) {
					String invalidOHList = (String) result.getPayload();
					Reporting.report(OPatchAutoHelper.getPublishedMessage(
							Integer.toString(result.getFailureReason().getErrorCode()),new Object[]{invalidOHList ,"-oh"}));
				}
				else {
					Reporting.report(OPatchAutoHelper.getPublishedMessage(
							Integer.toString(result.getFailureReason().getErrorCode()),new Object[]{}));
				}
				Reporting.report("\n");
			}
		}
		return status;
	}

	/**
	 * Splits on commas without trimming, so "/u01/a, /u01/b" yields "/u01/a" and " /u01/b" with a
	 * leading space. The caller must pass an index that is in range.
	 */
	private List<String> getOracleHomeList(int valIndex) {
		ArrayList<String> oracleHomes = new ArrayList<String>();
		String ohValue = this.argsList.get(valIndex);
		String[] ohList = ohValue.split(",");
		oracleHomes.addAll(Arrays.asList(ohList));
		return oracleHomes;
	}
	
	/**
	 * True only for indexes 0 through size minus 1, which guards the read of an option's following
	 * value.
	 */
	private boolean indexExists(int index) {
		return (index >= 0 && index < this.argsList.size());
	}

	private void initLogFactory(String baseLoc) {
		String log = getDefaultLogFileLocation(baseLoc);
		int logLevelIndex = this.argsList.indexOf(LOG_LEVEL);
		if (logLevelIndex != -1) {
			// The value after -logLevel is read without a bounds check and is kept in the static
			// field.
			logLevel = this.argsList.get(logLevelIndex + 1);
		}
		LogFactory logFactory = LogFactory.getFactory();
		logFactory.setupLogging(log, logLevel, true, new String[0]);
		Reporting.report(OPatchAutoHelper.getLocalizedString
				("PatchInfoInitializer.bootstrapping.logfile.name", new Object[]{log}));
	}

	/**
	 * For the home "/u01/gi" this gives /u01/gi/cfgtoollogs/opatchautodb/systemconfig followed by
	 * a 12-hour timestamp with an AM/PM marker and then .log.
	 */
	private static String getDefaultLogFileLocation(String home) {
		return getDefaultLogDirectoryLocation(home) + File.separator + SYSTEM_CONFIG_LOG
				+ OPatchAutoHelper.getCurrentDateTimeStamp(LOG_FILENAME_DATE_FORMAT)
				+ ".log";
	}

	private static String getDefaultLogDirectoryLocation(String home) {
		// Trims the home first, so surrounding whitespace in the property does not end up in the
		// path.
		return home.trim() + File.separator + DEFAULT_LOG_DIR + File.separator + OPATCH_AUTO_DB_NAMESPACE;
	}
}
