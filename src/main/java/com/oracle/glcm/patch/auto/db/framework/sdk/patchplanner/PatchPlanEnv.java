/*
 * Holds the settings a patch plan run reads: a Properties map plus getters marked with AProperty,
 * each deriving a value from that map, the environment, system properties or the PatchPlanner
 * singleton, often with a default. The constructor reflects over the public annotated methods into
 * a name-to-getter table, so getProperty routes a name to its getter when one exists and otherwise
 * falls back to the raw map. SessionID, LocalHost, AllPatchLocations and PatchIDs compute their
 * value once and store it back into props, so later reads see the same value. getPatchesBag lazily
 * builds and caches the patch package bag, so setBundleXMLStream must be called before its first
 * call. The remaining fields are plain holders with getters and setters.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanAccessOptParamKeys;
import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackageFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;

import dbmodel.patchmodel.PatchPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.patchsdk.PatchPackageException;
import oracle.opatch.system.db.automation.jaxb.Automation;
import oracle.opatch.system.db.automation.jaxb.Operation;
import oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader;

public class PatchPlanEnv {
	private Logger logger = Logger.getLogger(PatchPlanEnv.class.getName());
	
	/**
	 * Backing map; setProperties may replace it with the caller's own object, so later edits
	 * through either reference reach the same map.
	 */
	private Properties props = new Properties();
	
	/**
	 * Marks a public getter as the source of a named property; RUNTIME retention is what lets
	 * collectProperties find it through reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public @interface AProperty {
        String value();
    }
	
	/**
	 * Property name to annotated getter; filled once by the constructor and read by getProperty,
	 * getSpecialProperty and validateProperties.
	 */
	HashMap<String,Method> specialProperties;
	
	/**
	 * Uses getClass, so a subclass's public annotated methods are included; if two methods carry
	 * the same name, whichever getMethods returns later wins, since put overwrites.
	 */
	private void collectProperties() {
		specialProperties = new HashMap<String, Method>();
		for (Method m : this.getClass().getMethods()) {
			AProperty ann = m.getAnnotation(AProperty.class);
			if (ann != null) {
				specialProperties.put(ann.value(), m);
				logger.finest("Found property " + ann.value());
			}
		}
	}
	
	/**
	 * Invokes the getter with no arguments and renders its result with toString, e.g. a File
	 * becomes its path and a boolean becomes "true"; a null result stays null. Exceptions thrown
	 * inside the getter, user exceptions included, arrive wrapped in InvocationTargetException and
	 * are rethrown as internal exceptions. Only names present in specialProperties may be passed,
	 * as getProperty ensures.
	 */
	private String getSpecialProperty(String propName) {
		logger.fine("Getting special property: " + propName);
		Method m = specialProperties.get(propName);
		try {
			Object o = m.invoke(this);
			return o == null ? null : o.toString();
		} catch (IllegalAccessException e) {
			throw new PatchPlanInternalException(e);
		} catch (InvocationTargetException e) {
			throw new PatchPlanInternalException(e);
		}
	}

	/**
	 * The reflection table must exist before validateProperties or getProperty run, so it is built
	 * here.
	 */
	public PatchPlanEnv() {
		this.collectProperties();
	}
	
	/**
	 * Validation runs first, so a bad entry leaves the current map untouched. When the current map
	 * is empty the argument object itself becomes the backing map; otherwise entries merge with
	 * existing keys kept, e.g. existing OracleHome=/a plus incoming OracleHome=/b and logDir=/l
	 * leaves /a and adds logDir.
	 */
	public void setProperties(Properties props) {
		validateProperties(props);
        if (this.props == null || this.props.isEmpty()) {
            this.props = props;
        } else {
            for (Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Object, Object> entry = it.next();
                if (this.props.containsKey(entry.getKey()) == false) {
                    this.props.setProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }
        }
	}

	/**
	 * Keys and values must be Strings, since the merge casts to String and Properties.getProperty
	 * ignores non-string values. Unknown keys are only logged, so names read by plain lookups such
	 * as RequireExadata or BundleHash are logged as unrecognized yet still used.
	 */
	private void validateProperties(Properties props) {
		for (Map.Entry<Object, Object> e : props.entrySet()) {
			Object key = e.getKey();
			Object value = e.getValue();
			if (!(key instanceof String))
				throw new PatchPlanInternalException("Non-string property key");
			
			String skey = (String)key;
			if (!(value instanceof String))
				throw new PatchPlanInternalException("Non-string property value of " + skey);
			
			if (!specialProperties.containsKey(skey))
				logger.finer("Unrecognized property \"" + skey + "\"");
		}
	}
	
	/**
	 * Returns the live map, not a copy; changes made by the caller are seen by every getter.
	 */
	public Properties getProperties() {
		return props;
	}

	/**
	 * Writes directly without validation; setting a cached key such as SessionID or PatchIDs
	 * overrides what its getter would compute.
	 */
	public void setProperty(String propName, String propValue) {
		props.setProperty(propName, propValue);
	}
	
	/**
	 * Annotated names go through their getter so defaults and derivations apply, e.g. RootUser
	 * gives "root" when unset; any other name is a raw lookup that may return null.
	 */
	public String getProperty(String propName) {
		if (specialProperties.containsKey(propName)) {
			return getSpecialProperty(propName);
		} else {
			logger.config("Unrecognized property reference " + propName);
			return props.getProperty(propName);
		}
	}
	
	/**
	 * getAbsoluteFile resolves relative paths against the working directory. An unset name is an
	 * internal error, while a file that does not exist is reported to the user as
	 * FILE_PROPERTY_DNE.
	 */
	protected File getRequiredFileProperty(String propName, boolean require_exists) {
		String value = props.getProperty(propName);
		if (value == null)
			throw new PatchPlanInternalException(propName + " is required, but not set.");
		File f = (new File(value)).getAbsoluteFile();
		if (require_exists) {
			if (!f.exists())
				throw new PatchPlanUserException("FILE_PROPERTY_DNE", propName, f.getAbsolutePath());
		}
		return f;
	}
	
	/**
	 * Same resolution and existence check as the required variant, but an unset name returns
	 * default_value as given, without resolving or checking it.
	 */
	protected File getOptionalFileProperty(String propName, File default_value, boolean require_exists) {
		String value = props.getProperty(propName);
		if (value == null)
			return default_value;
		File f = (new File(value)).getAbsoluteFile();
		if (require_exists) {
			if (!f.exists())
				throw new PatchPlanUserException("FILE_PROPERTY_DNE", propName, f.getAbsolutePath());
		}
		return f;
	}
	
	/**
	 * Splits a comma-separated value into absolute Files, each of which must exist; entries are
	 * used as written, without trimming. An unset property returns null rather than an empty list,
	 * so callers test for both.
	 */
	protected List<File> getListOfPatchesForTargetProperty(String propName) {
		List<File> patchLocations = new ArrayList<File>();
		
		if(props.getProperty(propName) == null) return null;
		
		String patchLocs[] = props.getProperty(propName).split(",");
		for(String patchLoc : patchLocs)
		{
			File patchLocation =  new File(patchLoc).getAbsoluteFile();
			if (!patchLocation.exists()) {
				throw new PatchPlanUserException("FILE_PROPERTY_DNE", propName, patchLocation.getAbsolutePath());
			}
			patchLocations.add(patchLocation);
		}
		return patchLocations;
	}
	
	/**
	 * The default is a literal, unexpanded $ORACLE_HOME path built with the target's separator and
	 * returned unchecked; an explicitly set path must exist.
	 */
	@AProperty("OPlanLocation")
    public File getOPlanLocation() {
    	String FileSeparator = isTargetOnWindows()?"\\":"/";
		return getOptionalFileProperty("OPlanLocation", 
    			new File("$ORACLE_HOME" + FileSeparator + "OPatch" + FileSeparator + "oplan" + FileSeparator + "oplan"), true);
    }
	
	/**
	 * Not stored in props; always read from the planner's log info.
	 */
	@AProperty("ConfigXML")
    public File getConfigXML() {
    	return PatchPlanner.getInstance().getLogInfo().getConfigXml().getAbsoluteFile();
	}
	
	/**
	 * On first read, stamps the current local time as year-month-day-hour-minute-second joined by
	 * dashes and stores it, so every later read in the run returns the same id.
	 */
	@AProperty("SessionID")
    public String getSessionID() {
		final String propName = "SessionID";
		if (!props.containsKey(propName)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String datestr = sdf.format(new Date());
			props.put(propName, datestr);
		}
		return props.getProperty(propName);
	}
	
	/**
	 * Falls back to the literal localhost when the planner has no local info.
	 */
	static String checkLocalHost() {
		if (PatchPlanner.getInstance().getLocalInfo()!=null)
		{
			return (PatchPlanner.getInstance().getLocalInfo().getLocalHostName());
		}
		return "localhost";
	}
	
	/**
	 * The default is oraInst.loc under the OPatch.ORACLE_HOME system property from getOracleHome,
	 * not under the target home, after passing it through PatchPlanUtils.removeFileSeperatorAtEnd.
	 */
	@AProperty("invPtrLoc")
    public String getInvPtrLocation() {
    	final String propName = "invPtrLoc";
    	String oracleHome = PatchPlanUtils.removeFileSeperatorAtEnd(getOracleHome());
    	String defaultOraInstLoc = oracleHome+File.separator+"oraInst.loc";
    	return props.getProperty(propName, defaultOraInstLoc);
    }
	
	/**
	 * When ComdevHelper.isWindows() is true, a check of the local machine rather than the target
	 * flag, the file argument is ignored and getLocationFileLoc is called reflectively on the
	 * loader. Otherwise the file is loaded as properties and inventory_loc is read. Any failure, a
	 * missing key or an empty value gives "n/a".
	 */
	public String getCentralInvLoc(String oraInstLocFile) {
    	OiipgPropertyLoader loader = new OiipgPropertyLoader();
    	String centralInvLoc = "n/a";
    	try {
    		if (ComdevHelper.isWindows()) {
    			Method method = loader.getClass().getMethod("getLocationFileLoc");
    			centralInvLoc = (String) method.invoke(loader);
    		}
    		else {
    			Properties prop = new Properties();
    			FileInputStream fis = new FileInputStream(oraInstLocFile); 
    			prop.load(fis);
    			String key = "inventory_loc";
    			centralInvLoc = prop.getProperty(key);
    			fis.close();
    		}
    	} catch (Throwable t) {
      	  logger.warning("Exception occured while getting the central inventory location.");
       }
    	
        if(centralInvLoc == null || centralInvLoc.equals(""))
        {
      	  centralInvLoc = "n/a";
        }
        return centralInvLoc;
    }
	
	/**
	 * Tries sources in order: NextGenInventoryUtil, loaded by name, for the target home; then the
	 * oraInst.loc from getInvPtrLocation; then "n/a". The class is found only at run time, so
	 * every Throwable is caught and logged at fine level.
	 */
	public String getCentralInvLoc() {
        String centralInvLoc = null;
        String oracleHome = PatchPlanUtils.removeFileSeperatorAtEnd(getTargetHome());
        try {
            Class ngInvUtil = Class.forName("oracle.sysman.nextgen.utils.NextGenInventoryUtil");
            Method getInvLocMethod = ngInvUtil.getMethod("getInventoryLocation", String.class);
            // Only invoke the lookup when it declares no checked exceptions.
            if (getInvLocMethod.getExceptionTypes().length == 0) {
                centralInvLoc = getInvLocMethod.invoke(ngInvUtil.newInstance(), oracleHome).toString();
            }
        } catch (Throwable e) {
      	  logger.fine("Could not get central inventory using NGOUI; "+e.getMessage());
        }
        
        if(centralInvLoc == null || centralInvLoc.equals("")){
      	  centralInvLoc = getCentralInvLoc(getInvPtrLocation()); 
        }
        
        if(centralInvLoc == null || centralInvLoc.equals("")) {
      	  centralInvLoc = "n/a";
        }
        
        return centralInvLoc;
    }
    
    /**
     * Resolved once through checkLocalHost and stored, like SessionID.
     */
    @AProperty("LocalHost")
    public String getLocalHost() {
    	final String propName = "LocalHost";
    	if (!props.containsKey(propName)) {
			String hostname = checkLocalHost();
			props.put(propName, hostname);
		}
		return props.getProperty(propName);    	
    }
	
	/**
	 * An explicit OracleHome property wins over the ORACLE_HOME environment variable; with
	 * neither, the result is null.
	 */
	@AProperty("OracleHome")
	public String getTargetHome()
	{
		return props.getProperty("OracleHome", System.getenv("ORACLE_HOME"));   
	}
	
	/**
	 * Not annotated, so getProperty("OracleHome") resolves to getTargetHome instead of this system
	 * property.
	 */
	public String getOracleHome() {
		return System.getProperty("OPatch.ORACLE_HOME");
	}
	
	@AProperty("UserInvokingOplan")
	 public String getUserInvokingOplan()
	 {
		return props.getProperty("UserInvokingOplan");
	 }
	@AProperty("RootUser")
	 public String getRootUser()
	 {
		return props.getProperty("RootUser","root");
	 }
	
	/**
	 * The default comes from the target flag, not the local OS; neither the default nor an
	 * override has to exist.
	 */
	@AProperty("TmpFilesDir")
	 public File getTmpFilesDir()
	 {
		File tmpFilesDif = null;
		if(isTargetOnWindows())
			tmpFilesDif = new File("C:\\Temp" );
		else
			tmpFilesDif = new File("/tmp" );
		return getOptionalFileProperty("TmpFilesDir" ,tmpFilesDif, false);
	 }
	
	/**
	 * Unset gives true; any value other than a case-insensitive "true", such as "yes", gives
	 * false.
	 */
	@AProperty("ConfigureOCM")
	public boolean getConfigureOCM()
	{
		return Boolean.parseBoolean(props.getProperty("ConfigureOCM", "true"));
	}
	
	@AProperty("OCMFilePath")
	public String getOCMFilePath()
	{
		return props.getProperty("OCMFilePath");
	}
	
	/**
	 * Unset means STANDALONE; valueOf needs an exact, case-sensitive constant name with no
	 * surrounding spaces, and anything else becomes a user-facing EXECUTION_MODE_NOT_RECOGNIZED.
	 */
	@AProperty("ExecutionMode")
	public ExecutionMode getExecutionMode()
	{
		String s = props.getProperty("ExecutionMode");
		if(s == null)
			s = ExecutionMode.STANDALONE.toString();
		try {
			ExecutionMode e = ExecutionMode.valueOf(s);
			return e;
		} catch (IllegalArgumentException ex) {
			throw new PatchPlanUserException("EXECUTION_MODE_NOT_RECOGNIZED",s);
		}
		
	}
	
	 /**
	  * The admin server settings default to an empty string rather than null.
	  */
	 @AProperty("AdminServerURL")
	 public String getAdminServerURL()
	 {
		 return props.getProperty("AdminServerURL", "");
	 }
	 
	 @AProperty("AdminServerUser")
	 public String getAdminServerUser()
	 {
		 return props.getProperty("AdminServerUser", "");
	 }
	 
	 @AProperty("AdminServerPassword")
	 public String getAdminServerPassword()
	 {
		 return props.getProperty("AdminServerPassword", "");
	 }
	 
	 /**
	  * Required and must exist; unset is an internal error.
	  */
	 @AProperty("BundlePatchLocation")
	 public File getBundlePatchloc()
	 {
		return getRequiredFileProperty("BundlePatchLocation", true);
	 }
	 
	 @AProperty("RACPatchLocations")
	 public List<File> getRACPatchLocations()
	 {
		 return getListOfPatchesForTargetProperty("RACPatchLocations");
	 }
	 
	 @AProperty("GIPatchLocations")
	 public List<File> getGIPatchLocations()
	 {
		 return getListOfPatchesForTargetProperty("GIPatchLocations");
	 }
	 
	 /**
	  * On first read, joins the getPatchLocation of each package in the bag with commas, in the
	  * order getBagContents yields, which forces the bag to be built; e.g. packages at /p1 and /p2
	  * give "/p1,/p2". An empty bag caches an empty string.
	  */
	 @AProperty("AllPatchLocations")
	 public String getAllPatchLocations()
	 {
		 String propName = "AllPatchLocations";
		 String allPatchLocs = "";
		 if(!props.containsKey(propName)) {
			 for(PatchPackage patch : getPatchesBag().getBagContents()) {
				 if(allPatchLocs.equals("")) {
					 allPatchLocs = patch.getPatchLocation();
				 } else {
					 allPatchLocs = allPatchLocs + ","+patch.getPatchLocation();
				 }
			 }
			 props.put(propName,allPatchLocs);
		 }
		 return props.getProperty(propName);
	 }
	 
	 /**
	  * Same BundlePatchLocation key but with no existence check; getPatchesBag uses it as the
	  * location of a bundle read from a stream.
	  */
	 public File getDummyPatchloc()
	 {
		File dummyPatchLoc = getRequiredFileProperty("BundlePatchLocation", false);
		
		return dummyPatchLoc;
	 }
	 
	 /**
	  * Computed from the bag on first read and stored, so later changes to the bag are not
	  * reflected.
	  */
	 @AProperty("PatchIDs")
	 public String getPatchIDs()
	 {
		 String propName = "PatchIDs";
		 if (!props.containsKey(propName)) {
		 		String patchIds = getPatchesBag().getPatchesListAsString();
		 		props.put(propName, patchIds);	
		 	}
		 return props.getProperty(propName);
	 }
	 
	  // apply or rollback 
	  @AProperty("Operation")
      public Operation getOperation() {
	    	String propName = "Operation";
	        String value = props.getProperty(propName, "apply");
	        try {
	        	return Operation.fromValue(value.trim());
	        } catch (IllegalArgumentException e) {
	        	throw new PatchPlanInternalException("The value \""+value+"\" is not valid for "+propName+".") ;
	        }
	    }
	 
	 /**
	  * Places logs at cfgtoollogs/opatchautodb under the target home, with the separator chosen by
	  * the target flag; a null target home leaves File with no parent.
	  */
	 public File getTargetHomeLogDir()
	 {
		 String FileSeparator = isTargetOnWindows()?"\\":"/";
		 File logDir = new File(getTargetHome(), "cfgtoollogs"+FileSeparator+"opatchautodb");
		 return logDir;
	 }
	 
	 /**
	  * Takes the first non-empty source among logDir, LogFileDirectory, the target-home log dir
	  * and oplanlog under java.io.tmpdir; e.g. with only OracleHome=/h set it yields
	  * /h/cfgtoollogs/opatchautodb.
	  */
	 @AProperty("logDir")
	 public File getLogDir()
	 {
		 File logDir;
		if ( (props.getProperty("logDir")!= null) && (props.getProperty("logDir").length()>0) ) {
		 	logDir = new File(props.getProperty("logDir"));
		 } else if ( (props.getProperty("LogFileDirectory")!= null) && (props.getProperty("LogFileDirectory").length() > 0) ) {
	    	 logDir = new File(props.getProperty("LogFileDirectory"));
	     }else if ( (getTargetHome()!= null) && (getTargetHome().length()>0)) {
	    	 logDir = getTargetHomeLogDir();
	     } else {
		     String tmpdir = System.getProperty("java.io.tmpdir");
		     logDir = new File(tmpdir, "oplanlog");
		 }
		 return logDir;
	 }
	 
	 @AProperty("ConfigurationSnapshot")
	 public File getConfigurationSnapshot()
	 {
		return getRequiredFileProperty("ConfigurationSnapshot", true);
	 }
	 
	 
	 /**
	  * Checks only that the key is present, so callers can test before getConfigurationSnapshot,
	  * which throws when unset.
	  */
	 public boolean hasConfigurationSnapshot() {
		 return props.containsKey("ConfigurationSnapshot");
	 }
	 
	 @AProperty("SkipConfigValidation")
	 public String getSkipConfigValidation()
	 {
		return props.getProperty("SkipConfigValidation");
	 }
	 
	 @AProperty("ProductFamily")
	 public String getProductFamily()
	 {
		 return props.getProperty("ProductFamily");
	 }
	 
	 /**
	  * Not annotated, so it is reachable only through this method; unset gives true.
	  */
	 public boolean getRequireExadata()
	 {
		 return Boolean.parseBoolean(props.getProperty("RequireExadata", "true"));
	 }
	
	 /**
	  * Returned as a string; "-1" when unset.
	  */
	 @AProperty("NodeNumberPerReadme")
     public String getNodeNumberPerReadme() {
		 return props.getProperty("NodeNumberPerReadme", "-1");
	 }
	 
	 @AProperty("MoveConfigToOH")
     public String getMoveConfigToOH() {
		 return props.getProperty("MoveConfigToOH", "");
	 }
	 
	 @AProperty("SelectivePatchingEnabled")
	 public boolean selectivePatchingEnabled() {
		 return Boolean.parseBoolean(props.getProperty("SelectivePatchingEnabled", "false"));
	 }
	  
	 public boolean getRequire_11_2_0_2() {
		 return Boolean.parseBoolean(props.getProperty("Require_11.2.0.2", "true"));
	 }
	 
	 /**
	  * Parsed as hexadecimal, e.g. "ff" gives 255; an absent key returns null, while a non-hex
	  * value throws NumberFormatException from BigInteger.
	  */
	 public BigInteger getBundleHash()
	 {
		if(!props.containsKey("BundleHash"))
			return null;
		return new BigInteger(props.getProperty("BundleHash"), 16);
	 }
	 
	 @AProperty("MinimumOPatchVersion")
     public String getMinimumOPatchVersion()
     {
		 return props.getProperty("MinimumOPatchVersion","11.1.0.9.0");
     }

    /**
     * Unset means OFF; Level.parse accepts level names or integer values after trimming and throws
     * IllegalArgumentException on anything else.
     */
    @AProperty("ConsoleLogLevel")
    public Level getConsoleLogLevel()
    {
    	String prop = props.getProperty("ConsoleLogLevel", Level.OFF.getName());
    	return Level.parse(prop.trim());
    }
    	
    /**
     * Unset means CONFIG, parsed the same way as the console level.
     */
    @AProperty("LogFileLevel")
    public Level getLogFileLevel()
    {
    	String prop = props.getProperty("LogFileLevel", Level.CONFIG.getName());
    	return Level.parse(prop.trim());
    }
    
    @AProperty("IntgFactoryClass")
    public String getIntgFactoryClass()
    {
    	return props.getProperty("IntgFactoryClass");
    }
    
    @AProperty("customLogPath")
	 public String getCustomLogPath()
	 {
		 return props.getProperty("customLogPath");
	 }
	 
     /**
      * Describes the target, independent of the local OS; the getters read it on each call to
      * choose separators and temp defaults.
      */
     boolean isTargetOnWindows = false;
     public boolean isTargetOnWindows() {
    	 return isTargetOnWindows;
     }
     
     public void setTargetOnWindows(boolean isTargetOnWindows) {
    	 this.isTargetOnWindows = isTargetOnWindows;
     }
     
     /**
      * Read only while getPatchesBag builds a new bag; once the bag is cached, setting it has no
      * effect unless setPatchesBag(null) clears the cache.
      */
     InputStream bundleXMLStream = null;
     public void setBundleXMLStream(InputStream bundleXMLStream) {
    	 this.bundleXMLStream = bundleXMLStream;
     }
     
     PatchPackagesBag patchesBag = null;
     
     /**
      * A supplied bag bypasses lazy construction; null makes the next getPatchesBag rebuild it.
      */
     public void setPatchesBag(PatchPackagesBag patchesBag) {
    	 this.patchesBag = patchesBag;
     }

	/**
	 * Synchronized so concurrent first calls build a single bag. The primary package comes from
	 * the bundle XML stream when one is set, labelled with the unchecked BundlePatchLocation, or
	 * else from the BundlePatchLocation directory, which must exist. Every RAC and then GI
	 * location is added after it. A PatchPackageException is rethrown as PatchPlanException, and
	 * the partly filled bag stays cached for later calls.
	 */
	public synchronized PatchPackagesBag getPatchesBag() {
		logger.entering(this.getClass().getName(), "getPatchesBag");
		if(patchesBag != null) return patchesBag;
		patchesBag = PatchPackageFactory
				.getInstance(PatchPlanner.getInstance().getOPlanIntgFactory()).getPatchPackageBagInstance();

		if (bundleXMLStream != null) {
			try {
				PatchPackage patch = PatchPackageFactory
						.getInstance(PatchPlanner.getInstance().getOPlanIntgFactory()).getPatchBundleFromBundleStream(
								bundleXMLStream, getDummyPatchloc().getPath());
				patchesBag.add(patch);
				patchesBag.setPrimaryPatchPackage(patch);
			} catch (PatchPackageException e) {
				throw new PatchPlanException(e);
			}
		} else {
			PatchPackage p = null;
			try {
				logger.log(Level.INFO,
						"Getting patch object for patch at location "
								+ getBundlePatchloc().getAbsolutePath());
				p = PatchPackageFactory
						.getInstance(PatchPlanner.getInstance().getOPlanIntgFactory())
						.getPatchPackageFromDir(getBundlePatchloc());
				patchesBag.add(p);
				patchesBag.setPrimaryPatchPackage(p);
			} catch (PatchPackageException e) {
				throw new PatchPlanException(e);
			}
		}

		// getRACPatchLocations re-splits and re-checks the property on each call, so the list is
		// recomputed here for the test and the loop.
		if (getRACPatchLocations() != null && !getRACPatchLocations().isEmpty()) {
			PatchPackage p = null;
			for (File patch : getRACPatchLocations()) {
				try {
					logger.log(Level.FINE, "Adding RAC patch" + patch + " to the patch bag");
					p = PatchPackageFactory
							.getInstance(PatchPlanner.getInstance().getOPlanIntgFactory()).getPatchPackageFromDir(patch);
					patchesBag.add(p);
				} catch (PatchPackageException e) {
					throw new PatchPlanException(e);
				}
			}
		}

		if (getGIPatchLocations() != null && !getGIPatchLocations().isEmpty()) {
			PatchPackage p = null;
			for (File patch : getGIPatchLocations()) {
				try {
					p = PatchPackageFactory
							.getInstance(PatchPlanner.getInstance().getOPlanIntgFactory()).getPatchPackageFromDir(patch);
					logger.log(Level.FINE, "Adding GI patch" + patch + " to the patch bag");
					patchesBag.add(p);
				} catch (PatchPackageException e) {
					throw new PatchPlanException(e);
				}
			}
		}
		logger.exiting(getClass().getName(), "getPatchBundle");
		return patchesBag;
	}

	/**
	 * Null until set; no defaults are supplied.
	 */
	Map<Automation, URL> automationFileMap = null;
	List<Automation> automations = null;

	public Map<Automation, URL> getAutomationFileMap() {
		return automationFileMap;
	}
	
	public void setAutomationFileMap(Map<Automation, URL> automationFileMap) {
		this.automationFileMap = automationFileMap;
	}
	
	public List<Automation> getAutomations() {
		return automations;
	}
	
	public void setAutomations(List<Automation> automations) {
		this.automations = automations;
	}
	
	/**
	 * Created eagerly and returned live, so callers add to it directly.
	 */
	Map<Class, List<String>> skippedTargetMap = new HashMap<Class, List<String>>();
	
	public Map<Class, List<String>> getSkippedTargetMap() {
		return skippedTargetMap;
	}
	
	/**
	 * Null until the matching setter runs.
	 */
	Map<String, String> OPatchNapplyOptions;
	Map<String, String> OPatchRollbackOptions;
	
	public void setOPatchNapplyOptions(Map<String, String> options) {
		this.OPatchNapplyOptions = options;
	}

	public Map<String, String> getOPatchNapplyOptions() {
		return OPatchNapplyOptions;
	}

	public void setOPatchRollbackOptions(Map<String, String> options) {
		this.OPatchRollbackOptions = options;
	}

	public Map<String, String> getOPatchRollbackOptions() {
		return OPatchRollbackOptions;
	}
	
	/**
	 * Created eagerly and returned live for callers to fill.
	 */
	Map<String, String> patchingStatusOfOracleHome = new HashMap<String, String>();
	public Map<String, String> getPatchingStatusOfOracleHome() {
		return patchingStatusOfOracleHome;
	}
    /**
     * Created eagerly and returned live, keyed by PatchPlanAccessOptParamKeys.
     */
    Map<PatchPlanAccessOptParamKeys, String> optionalParam = new HashMap<PatchPlanAccessOptParamKeys, String>();
	public Map<PatchPlanAccessOptParamKeys, String> getOptionalParam() {
		return optionalParam;
	}
	
}
