package com.oracle.glcm.patch.auto.db.utils;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.integration.OPatchautoBootStrappingConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.sysman.oii.oiii.OiiiVersion;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**-------------------------------------------------------------------------------------------------
 * To read the patch location and bundle xml within that
 * Writes "gihome" to the output file if the CRS version is later than the patch version or the unique patch id
 * is not above the bootstrap limit, otherwise writes "patch"
 -------------------------------------------------------------------------------------------------*/

public class PatchVersionReader {

	//Bundle xml file name to look for in the path location
	private static final String bundlexml="bundle.xml";	
	/*
	 * Unique patch ids above this value need bootstrapping from the patch
	 */
	private static final int MAX_UNIQUE_ID_FOR_OCT_PSU_OR_BP = 18013887;
	
	static
    {
        ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/messages");
        ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/opatchauto-db");
        ResourceBundleManager.setPrefix("opatchauto", "OPATCHAUTO");
    }
	
	private static Logger _logger = Logger.getLogger(PatchVersionReader.class.getName());
	
	public static void main(String[] args) 
	{		
		int result = 0;
		// args[0] is either the rollback marker or a patch location.
		if(args!=null && args.length>=1 ){
			String path = args[0];
			if(!StringUtil.isNullOrEmpty(path)){	
				// The marker is compared after trimming, so surrounding whitespace is tolerated.
				if(path.trim().equals("PATCH_ID_ROLLBACK")){
					//call from bootstrapping
					result = processpatchID();
				}
				else{
					//call from get patchinfo
					result = processPatchLocation(path);
				}
			}
			else{
				_logger.info("ERROR: File Path null or empty.");
				result = OPatchautoBootStrappingConstants.PATCH_VER_READER_FILE_PATH_NULL;
			}
		}
		else{
			_logger.info("ERROR: No command line arguments provided.");
			result = OPatchautoBootStrappingConstants.PATCH_VER_READER_NO_CMD_ARG;
		}
		System.exit(result);
	}
	
	/**
	 * if it is being called during bootstrapping while rolling back the patches
	 * @return
	 */
	private static  int processpatchID() {
		int result = 0;
		// Rollback by id always selects the grid home without reading any bundle.xml.
		String homePath = System.getProperty("OPatchauto.PATCHWORK_PATH") + "/homepath.txt";
		String outputPath = System.getProperty("OPatchauto.PATCHWORK_PATH") + "/patchutil.txt";
		String gridHome = System.getProperty("OPatchauto.GRID_HOME");
		
		try {
			writeToFile("gihome", outputPath);
			writeToFile(gridHome, homePath);
		} catch (OPatchAutoException e) {
			_logger.info("ERROR: Opatchauto Exception::"+e.getLocalizedMessage());
			result = e.getMessageID();
		}
		_logger.info("Updating home path while rolling back using patch ID ::" + result);
		return result;
	}

	/**
	 * If it is being called during setup of environment step
	 * @param path
	 * @return
	 */
	private static int processPatchLocation(String path) {
		int result = 0;
		String oracleHome = System.getProperty("OPatch.ORACLE_HOME");
		
		DBPatchingHelper.setupEnvironment(oracleHome, null);
		
		PatchPlatformValidator patchvalidator = new PatchPlatformValidator();
		boolean ispatchvalid = patchvalidator.validatePatch(path);
		
		// An unsupported platform ends the process at once with PATCH_VER_READER_EXCEPTION, before
		// any output file is written.
		if(!ispatchvalid){
			
			Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72059)));
			System.exit(OPatchautoBootStrappingConstants.PATCH_VER_READER_EXCEPTION);
			
		}
		
		try {
			String homePath = System.getProperty("OPatchauto.PATCHWORK_PATH") + "/homepath.txt";
			String outputPath = System.getProperty("OPatchauto.PATCHWORK_PATH") + "/patchutil.txt";
			String gridHome = System.getProperty("OPatchauto.GRID_HOME");
			// homepath.txt gets the grid home in every case that passes validation.
			writeToFile(gridHome, homePath);
					
				// Only a bundle.xml directly inside the path is read, not one in a subdirectory.
				String bundleXMLpath = path + File.separator + bundlexml;
				File automationFile = new File(bundleXMLpath);
				if(automationFile != null && automationFile.exists() && !automationFile.isDirectory()){
					result = startBootStrapping(result, outputPath, automationFile);	
				}
				else{
					writeToFile("gihome", outputPath);
				}
		} catch (OPatchAutoException e) {
			_logger.info("ERROR: Opatchauto Exception::"+e.getLocalizedMessage());
			result = e.getMessageID();
		}		
		return result;
	}
	
	
	/**
	 * Reads the bundle xml; if the CRS version is later than a patch target version, or the unique patch id
	 * is not above the bootstrap limit, writes "gihome", otherwise writes "patch"
	 */
	
	private static int startBootStrapping(final int resultValue, String outputPath, File xmlFile) {
		int result = resultValue;
		
		//Read the bundlexml to find unique_patch_id
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();			
			Document doc = db.parse(xmlFile);
			
			doc.getDocumentElement().normalize();		
			
			
			//get the crs version
			String gridHome = System.getProperty("OPatchauto.GRID_HOME");
			// Sets the ORACLE_HOME JVM property to the grid home for the rest of this process.
			System.setProperty("ORACLE_HOME", gridHome);
			String crsVer = System.getProperty("OPatchauto.GRID_VERSION");
			// The CRS version has its last digit masked before comparison, while patch target
			// versions are used unmasked.
			OiiiVersion crsVersionNo = new OiiiVersion(OiiiVersion.maskLastVersionDigit(crsVer));
			_logger.info("Crsversion:" + crsVersionNo.getVerString());
					
			//Get all tag with target type
			NodeList targetNodeList = doc.getElementsByTagName("target_type");			
			//Check against the version
			if(targetNodeList!=null && targetNodeList.getLength()>0){
				for(int j=0;j<targetNodeList.getLength();j++)
				{
					org.w3c.dom.Element el = (org.w3c.dom.Element) targetNodeList.item(j);
					if(el.hasAttribute("version"))
					{
						String version=el.getAttribute("version");
						OiiiVersion patchVersionNo = new OiiiVersion(version);
						_logger.fine("Patch version:" + patchVersionNo.getVerString());										
						// The first target version that the CRS version is later than writes
						// gihome and exits with 0, which skips the unique_patch_id check below.
						if(crsVersionNo.laterThan(patchVersionNo))
						{
							_logger.info("CRS version greater than the patch version:" + patchVersionNo.getVerString());
							//CRS version greater than the patch version so do not do bootstrapping, we can directly apply that
							// so set as gihome
							writeToFile("gihome", outputPath);
							System.exit(0);						
						}
					}
				}			
			}
			else{
				// This gihome may still be overwritten by handleVersion below.
				_logger.info("No node element found in bundle xml");
				//If no node found, make sure the home path is gihome
				writeToFile("gihome", outputPath);
			}
			
			//Get all tag with system patch
			NodeList nodeList=doc.getElementsByTagName("system_patch_bundle_xml");
			// If no element carries unique_patch_id and target_type elements were present, this
			// method writes nothing to the output file.
			if(nodeList!=null && nodeList.getLength()>0){
				
				//get the unique_patch_id from the bundle.xml
				for(int j=0;j<nodeList.getLength();j++)
				{
					org.w3c.dom.Element el = (org.w3c.dom.Element) nodeList.item(j);
					if(el.hasAttribute("unique_patch_id"))
					{
						String uniquePatchID=el.getAttribute("unique_patch_id");
						
						// handleVersion ends the JVM, so only the first element with
						// unique_patch_id counts.
						handleVersion(uniquePatchID, outputPath);					
					}
				}
											
			}
			
		} catch (ParserConfigurationException e) {
			_logger.info("Error: ParserConfigurationException: " + e.getMessage());
			result = OPatchautoBootStrappingConstants.PATCH_VER_READER_PARSE_CONFIG_EXCEPTION;
		} catch (SAXException e) {
			_logger.info("Error: SAXException: " + e.getMessage());
			result = OPatchautoBootStrappingConstants.PATCH_VER_READER_SAX_EXCEPTION;
		} catch (IOException e) {
			_logger.info("Error: IOException: " + e.getMessage());
			result = OPatchautoBootStrappingConstants.PATCH_VER_READER_FILE_IO_EXCEPTION;
		} catch (Exception e){
			_logger.info("Error: Exception: " + e.getMessage());
			result = OPatchautoBootStrappingConstants.PATCH_VER_READER_EXCEPTION;
		}
		
		return result;
	}
		
	private static void handleVersion(String version, String outputPath) throws OPatchAutoException {
		// Only a value strictly greater selects the patch. For example, 18013888 writes "patch"
		// and 18013887 writes "gihome".
		if(Integer.parseInt(version) > MAX_UNIQUE_ID_FOR_OCT_PSU_OR_BP){
			_logger.info("Patch unique version is greater than min bootstrap patch version");			
			writeToFile("patch", outputPath);
		}
		else{
			writeToFile("gihome", outputPath);
		}
		// Exits with 0 on either branch once the output is written.
		System.exit(0);
	}

	private static void writeToFile(String value, String outputPath) throws OPatchAutoException {
		
		File f = new File(outputPath);
		try {
			// An existing file is truncated, so the output holds only the latest value.
			f.createNewFile();
			BufferedWriter output = new BufferedWriter(new FileWriter(f));
			output.write(value);
			output.close();
		} catch (IOException e) {
			_logger.info("Error: IOException: " + e.getMessage());
			throw new OPatchAutoException(e.getMessage(), OPatchautoBootStrappingConstants.PATCH_VER_READER_FILE_IO_EXCEPTION, e);		
		}
	}	
}
