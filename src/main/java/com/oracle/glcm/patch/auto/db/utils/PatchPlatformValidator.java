/*
 * Decides whether a patch fits this platform by comparing a platform id from the patch's
 * inventory.xml with the ARU_ID in the Oracle home's oraclehomeproperties.xml. validatePatch
 * drives the check: findPatchARUID walks the patch tree through searchFile, which stores the first
 * inventory.xml it finds in invFile, and both lookups parse their XML through getNodeList. A
 * missing file or a parse failure yields a null id, and a null patch id always fails the check.
 */
package com.oracle.glcm.patch.auto.db.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PatchPlatformValidator {
	
	private static final String OH_PROPERTIES_XML = "inventory" + File.separator + "ContentsXML" + File.separator
			+ "oraclehomeproperties.xml";
	private Logger _logger = Logger.getLogger(PatchPlatformValidator.class.getName());
	/**
	 * Set by searchFile and never cleared, so a reused instance keeps the first inventory.xml it
	 * found.
	 */
	private File invFile;	

	public boolean validatePatch(String patchLocation) {
		
		// Patch ids in this list pass whatever the home's ARU_ID is; the match is on the trimmed
		// string, so " 289 " matches but "0289" does not.
		List<String> genericPlatformIDList = new ArrayList<String>();
		genericPlatformIDList.add("0");
		genericPlatformIDList.add("289");
		genericPlatformIDList.add("2000");
		
		String patchARUID = findPatchARUID(patchLocation);
		
		if (patchARUID != null && genericPlatformIDList.contains(patchARUID.trim())) {
			_logger.info("Generic patch.");
			return true;
		}
		
		String platformARUID = findPlatformARUID();
		// Both ids are trimmed before comparing, and a null from either lookup returns false.
		if (platformARUID != null && patchARUID != null && platformARUID.trim().equals(patchARUID.trim())) {
			return true;
		}

		return false;
	}
	
	private String findPatchARUID(String patchLocation) {

		File patchLoc = new File(patchLocation);

		searchFile(patchLoc);

		String aruID = null;
		if (invFile != null) {
			NodeList nodeList = getNodeList(invFile, "platform");
			if (nodeList != null && nodeList.getLength() > 0) {
				// When several platform elements carry an id, the last one in document order wins.
				for (int j = 0; j < nodeList.getLength(); j++) {
					org.w3c.dom.Element el = (org.w3c.dom.Element) nodeList.item(j);
					if (el.hasAttribute("id")) {
						aruID = el.getAttribute("id");
					}
				}
			}
		}
		
		_logger.info("Patch Aru id:" + aruID);

		return aruID;
	}

	private void searchFile(File patchLoc) {

		File[] tmpFiles = patchLoc.listFiles();
		// Not a directory or not readable
		if (tmpFiles == null) {
			return;
		}
		// Depth-first: a subdirectory is searched fully before later siblings, and the invFile
		// check stops every level of the loop once any call has found a match.
		for (File file : tmpFiles) {
			if (!file.isDirectory()) {
				if (file.getName().equals("inventory.xml")) {
					invFile = file;
					break;
				}
			} else {
				searchFile(new File(file.getAbsolutePath()));
			}

			if (invFile != null) {
				break;
			}
		}
	}

	private String findPlatformARUID() {

		String platformID = null;
		String homePath = System.getProperty("OPatch.ORACLE_HOME");
		File ohPropertyFile = new File(homePath + File.separator + OH_PROPERTIES_XML);
		NodeList nodeList = getNodeList(ohPropertyFile, "ARU_ID");
		if (nodeList != null && nodeList.getLength() > 0) {
			// As in findPatchARUID, the text of the last ARU_ID element is kept.
			for (int j = 0; j < nodeList.getLength(); j++) {
				Element el = (Element) nodeList.item(j);
				platformID = el.getTextContent();
			}
		}
		
		_logger.info("Platform Aru id:" + platformID);

		return platformID;
	}

	private NodeList getNodeList(File xmlFile, String elementname) {

		NodeList nodeList = null;
		// Returns null for a missing file, a directory or a parse failure, which is only logged as
		// a warning, so callers read null as no id.
		if (xmlFile.exists() && !xmlFile.isDirectory()) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			try {
				// Do not resolve external entities or DTDs
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				db = dbf.newDocumentBuilder();
				Document doc = db.parse(xmlFile);
				doc.getDocumentElement().normalize();
				nodeList = doc.getElementsByTagName(elementname);
			} catch (ParserConfigurationException | SAXException | IOException e) {
				_logger.warning(e.getMessage());
			}
		}

		return nodeList;
	}

}
