/*
 * Recognises an OPatch singleton patch and builds an OPatchSingleton model for it, either from an
 * unpacked patch directory or from a map of zip entries. On the directory path, isPatchValid looks
 * for etc/config/inventory.xml. generate then reads metadata through the OPatch SDK, loads
 * patchmd.xml and the automation folder contents as strings, and takes applicable targets from the
 * target elements of inventory.xml. On the map path, isPatchValid(Map) requires exactly one
 * inventory entry and one actions entry at fixed relative paths, and generate(Map) fills the model
 * through PatchUtils plus the planner's default target. The overloads and the static helper
 * replace the applicable targets with the list converted by the patch planner's applicability
 * target.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.intg.PatchPlanIntgFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchPackage;
import dbmodel.patchmodel.PatchingTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.dbsysmodel.patchsdk.PatchPackageException;
import oracle.dbsysmodel.patchsdk.PatchValidatorAndGenerator;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchPlatform;
import oracle.opatch.opatchsdk.SQLPatchStartupMode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OPatchSingletonPatchValidatorAndGenerator implements PatchValidatorAndGenerator {

  /**
   * One logger shared by every instance; it records detection in isPatchValid and the parse
   * warnings from getTargetListFromInventory.
   */
  static Logger logger = Logger.getLogger(OPatchSingletonPatchValidatorAndGenerator.class.getName());

  // ToDo: put it at one place
  private final String INV_XML = "etc" +
    File.separator + "config" +
    File.separator + "inventory.xml";
  private final String PATCHMD_XML = "patchmd.xml";
  /**
   * The automation folder and patchmd.xml are resolved directly under the patch directory, and the
   * automation file named RESOURCE_BUNDLE becomes the resource bundle rather than an automation
   * XML.
   */
  private final String AUTOMATIONXML_FOLDER = "automation";
  private final String BUNDLE_XML = "bundle.xml";
  private final String RESOURCE_BUNDLE = "messages.properties";
  public static final String INV_XML_NAME = "inventory.xml";
  

  /**
   * Throws when the location is missing or is not a directory, but returns false for a directory
   * without inventory.xml, so only a false result means another kind of patch. For location /p on
   * Unix the checked path is /p/etc/config/inventory.xml.
   */
  @Override
  public boolean isPatchValid(String patchLocation) throws PatchPackageException {
    // The assert only runs with assertions enabled; otherwise a null location fails in the File
    // constructor.
    assert (patchLocation !=null);
    File patchDir = new File(patchLocation);
    if(!patchDir.exists()){
      throw new PatchPackageException("Patch Location "+patchLocation+" does not exist.");
    }
    if(!patchDir.isDirectory()){
      throw new PatchPackageException("Patch Location "+patchLocation+" does not represent a directory");
    }
    // Validate if ${patchLocation}/etc/config/inventory.xml exists
    StringBuffer inventoryXMLLoc = new StringBuffer(patchLocation);
    inventoryXMLLoc.append(File.separator);
    inventoryXMLLoc.append(INV_XML);
    File invxml = new File(inventoryXMLLoc.toString());
    if(invxml.exists()){
      logger.log(Level.INFO, "inventory.xml found at "+inventoryXMLLoc.toString()+" which implies it is an OPatch Singleton patch");
      return true;
    }
    return false;
  }

  /**
   * Probes by reflection for a public method, inherited ones included. A null parameterTypes
   * counts as no parameters, so the call in generate looks for a no-argument isSqlPatch.
   */
  public boolean isMethodValid(Class className, String method, Class[] parameterTypes){
    try{
      className.getMethod(method, parameterTypes);
      return true;
    }catch(NoSuchMethodException e) {
      return false;
    }
  }
  
  /**
   * Fails if the location is missing or not a directory, and wraps SDK failures and unreadable
   * patchmd.xml or automation files as PatchPackageException. A missing inventory.xml does not
   * fail here; it only yields an empty target list.
   */
  @Override
  public PatchPackage generate(String patchLocation) throws PatchPackageException {
    assert (patchLocation !=null);
    File patchDir = new File(patchLocation);
    if(!patchDir.exists()){
      throw new PatchPackageException("The given patchLocation "+patchLocation+" does not exist");
    }
    if(!patchDir.isDirectory()){
      throw new PatchPackageException("The given patchLocation "+patchLocation+" does not represent a directory");
    }
    OPatchSingleton patch = new OPatchSingleton();
    try {
      OPatchPatch[] opatchPatches = OPatchPatch.getPatchesNoSymbolResolve(patchLocation);
      // Only the first patch the SDK returns is used, and symbols are not resolved when reading
      // it.
      OPatchPatch opatchPatch = opatchPatches[0];
      patch.setPatchLocation(patchLocation);
      patch.setPatchTool(getPatchTool());
      patch.setPatchID(opatchPatch.getPatchId());
      if(opatchPatch.getMinimumOPatchVersion()!=null){
        patch.setMinimumOPatchVersion(opatchPatch.getMinimumOPatchVersion().getVerString());
      }
      patch.setRollingPatch(opatchPatch.isRollingPatch());
      patch.setInstanceShutdownPatch(opatchPatch.isInstanceShutdownPatch());
      patch.setUPI(opatchPatch.getUniquePatchIdentifier());
      
      // If the loaded OPatchPatch class has no isSqlPatch method, the patch is treated as a SQL
      // patch and its startup mode is then queried.
      boolean sqlPatch = true;
      if(isMethodValid(opatchPatch.getClass(), "isSqlPatch", null)){
        sqlPatch = opatchPatch.isSqlPatch();
      }
      patch.setSqlPatch(sqlPatch);
      if(sqlPatch){
          SQLPatchStartupMode mode = opatchPatch.getSqlPatchDatabaseStartupMode();
          // Upgrade mode is true only when the SDK reports UPGRADE; a non-SQL patch always gets
          // false.
          if(mode.equals(SQLPatchStartupMode.UPGRADE)) {
            patch.setSqlPatchUpgradeMode(true);
          } else {
            patch.setSqlPatchUpgradeMode(false);
          }
        }else{
            patch.setSqlPatchUpgradeMode(false);
        }
            
      // Platforms become their ID strings; a null or empty platform array gives an empty list,
      // never null.
      List<String> supportedPlatforms = new ArrayList<String>();
      OPatchPlatform[] platformList = opatchPatch.getPlatforms();
      if (platformList != null && platformList.length > 0) {
          for (int i = 0; i < platformList.length; i++) {
              supportedPlatforms.add(platformList[i].getID());
          }
      }
      patch.setSupportedPlatforms(supportedPlatforms);
    } catch (OPatchException e) {
      // SDK failures are rewrapped, keeping both the message and the cause.
      throw new PatchPackageException(e.getMessage(), e);
    }
    File patchmdxml = new File(patchDir, PATCHMD_XML);
    // patchmd.xml is optional; when it is absent or not a regular file, PatchMDxml is left unset.
    if(patchmdxml.isFile()){
      //Read patchXML, if present
      try {
        patch.setPatchMDxml(IOUtils.getContent(new FileInputStream(patchmdxml)).toString());
      } catch (IOException e) {
        throw new PatchPackageException("Exception while reading "+PATCHMD_XML, e);
      }
    }
    // Move all files to strings in the attribute.
    File automationXmlFolderLocation = new File(patchDir, AUTOMATIONXML_FOLDER);
    // The folder is optional, but if present it must be a directory with at least one entry.
    // Subdirectories count toward that check yet are skipped by the loop, so a folder holding only
    // subdirectories passes with an empty XML list.
    if(automationXmlFolderLocation.exists()){
      // Ensure that there is atleast one automationXml being sent with the patch.
      if(!automationXmlFolderLocation.isDirectory()){
        throw new PatchPackageException(automationXmlFolderLocation.getAbsolutePath()+" exists but is not a folder");
      }
      if(automationXmlFolderLocation.listFiles()==null || 
         automationXmlFolderLocation.listFiles().length ==0){
        throw new PatchPackageException(automationXmlFolderLocation.getAbsolutePath()+" exists but does not contain any automationXmls.");
      }
      List<String> automationXmls = new ArrayList<String>();
      patch.setAutomationXmlLocation(automationXmlFolderLocation.getAbsolutePath());
      for(File file : automationXmlFolderLocation.listFiles()){
        if(file.isFile()){
          try {
            // messages.properties is matched by exact name; every other regular file is read as
            // one automation XML string, in listFiles order.
            if (RESOURCE_BUNDLE.equals(file.getName())) {
              patch.setResourceBundle(IOUtils.getContent(new FileInputStream(file)).toString());
            } else {              
              automationXmls.add(IOUtils.getContent(new FileInputStream(file)).toString());
            }
          } catch (IOException e) {
            throw new PatchPackageException("Couldn't read the file from automation folder", e);
          }
        }
      }
      patch.setAutoXmls(automationXmls);
    }
    else{
      // No automation folder: explicitly clear the location
      patch.setAutomationXmlLocation(null);
    }
    // Targets come from the type attributes in inventory.xml. Parse or read problems give an empty
    // list here rather than an exception.
    List<String> applicableTargets = new ArrayList<String>();
    applicableTargets.addAll(getTargetListFromInventory(patchLocation)); 
    patch.setApplicableTargets(applicableTargets);
    return patch;
  }

  /**
   * Runs the full directory-based generation, then overwrites the inventory-derived targets with
   * the caller's list after planner conversion. The cast holds because generate builds an
   * OPatchSingleton.
   */
  public OPatchSingleton generate(String patchLocation,
                                  List<String> applicableTargets) throws PatchPackageException {
    OPatchSingleton patch = (OPatchSingleton) generate(patchLocation);
    patch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));
    return patch;
  }
    
  /**
   * Builds a minimal model without touching the disk: only location, ID, tool and converted
   * targets are set, and the location is not checked.
   */
  public OPatchSingleton generate(String patchID, String patchLocation,
                          List<String> applicableTargets) throws PatchPackageException {
    OPatchSingleton patch = new OPatchSingleton();
    patch.setPatchLocation(patchLocation);
    patch.setPatchID(patchID);
    patch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));
    patch.setPatchTool(getPatchTool());

    return patch;
  }

  //following interface provides API to set applicable targets on an existing patch object
  public static OPatchSingleton addApplicabilityTargets(OPatchSingleton patch,
                          List<String> applicableTargets) throws PatchPackageException {
    // Mutates the given object in place and returns that same instance.
    patch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));
    return patch;
  }
  
  
  /**
   * Every model built here stores this OPATCH tool name.
   */
  @Override
  public String getPatchTool()
  {
    return PatchingTool.OPATCH.toString();
  }
  
  /*
   * This method is to validate OPatchSingleton patch
   */
  public boolean isPatchValid(Map map)
  {
    // Both keys must be present with HashMap values keyed by entry path; only the key sets are
    // inspected, never the values.
    HashMap invMap = (HashMap)map.get("INVENTORY_XMLS");
    HashMap actionMap = (HashMap)map.get("ACTION_XMLS");
    int invNum = invMap.size();
    int actionNum = actionMap.size();
    
    if (invNum != 1 || actionNum != 1)
    {
      //for generic patch, can't have more than one inventory and action files
      return false;
    }
    
    //get the path of inventory.xml
    String invPath = (String)invMap.keySet().toArray()[0];
    String actionPath = (String)actionMap.keySet().toArray()[0];
    
    // matches() needs the whole path to fit. "12345/etc/config/inventory.xml" passes, while
    // "top/12345/etc/config/inventory.xml" or a path with backslashes fails.
    Pattern invPartern = Pattern.compile("\\d+/etc/config/inventory\\.xml");
    Pattern actionPartern = Pattern.compile("\\d+/etc/config/actions\\.xml");
    
    Matcher invMatcher = invPartern.matcher(invPath);
    Matcher actionMatcher = actionPartern.matcher(actionPath);
    
    if (!invMatcher.matches())
    {
      //not in correct format for generic patch
      return false;
    }
    
    if (!actionMatcher.matches())
    {
       //not in correct format for generic patch
       return false;
    }
    
    //the generic patch meets the criteria 
    return true;
  }
  
  /*
   * This method is used to generate OPatchSingleton from input map which contains information of 
   * INVENTORY_XMLS, ACTION_XMLS
   * 
   * @return OPatchSingleton if an valid opatch singleton patch is detected
   * @throws PatchPackageException if generation failed
   */
  public PatchPackage generate(Map map) throws PatchPackageException
  {
    // Only the first inventory from PatchUtils is used. Applicable targets come from the planner
    // default rather than from the inventory, unlike the directory-based generate.
    OPatchSingleton patch = new OPatchSingleton();
    patch.setPatchTool(getPatchTool());
    
    //get patch inventory for singleton patch
    PatchInventory[] PatchInventoryList = PatchUtils.getPatchInventoryFromZipMap(map);
    
    //get required info from patchInventory
    PatchUtils.setSingletonPatchInfoByPatchInventory(patch, PatchInventoryList[0]);
    
    //set patchLocation for compatbility
    patch.setPatchLocation((String)map.get("TOP_DIR_NAME"));
    
    //set applicable target for singletonPatch
    setApplicableTargetForSingletonPatch(patch);
    
    //set AutoXmls
    patch.setAutoXmls(PatchUtils.getAutoXmlsFromZipStreamMap(map));
        
    //set ResourceBundle
    patch.setResourceBundle(PatchUtils.getMessagePropertyFromZipStreamMap(map));
    
    //set PatchMD
    patch.setPatchMDxml(PatchUtils.getPatchmdFromZipMap(map));
    
    return patch;
  }
  
  /**
   * Wraps the planner's default target in a one-element list, and the model ends up with whatever
   * list makeOPlanRecognizedApplicableTargetsList returns for it.
   */
  private void setApplicableTargetForSingletonPatch(OPatchSingleton patch) throws PatchPackageException
  {
    List<String> applicableTarget = new ArrayList<String>(1);
    PatchPlanIntgFactory oplanIntgFactory = PatchPlanner.getInstance().getOPlanIntgFactory();

    //singleton patch has only one applicable target
    applicableTarget.add(oplanIntgFactory.getApplicabilityTarget().getDefaultApplicableTarget());
    
    patch.setApplicableTargets(oplanIntgFactory.getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTarget));
  }

  /**
   * Never throws: it collects what it can and returns a list that may be empty.
   */
  private List<String> getTargetListFromInventory (String patchLocation) {
    List<String> targetList = new ArrayList<String>();
    StringBuffer inventoryXMLLoc = new StringBuffer(patchLocation);
    inventoryXMLLoc.append(File.separator);
    inventoryXMLLoc.append(INV_XML);
    File invxml = new File(inventoryXMLLoc.toString());
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // This feature name is parser-specific. If the factory rejects it, setFeature throws
      // ParserConfigurationException, which is caught below, and no targets are read.
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(invxml);
      doc.getDocumentElement().normalize();
      // Matches "target" at any depth, in document order. Elements without a type are skipped and
      // duplicates are kept, so types A, none, A give [A, A].
      NodeList targetNodeList = doc.getElementsByTagName("target");
      if (targetNodeList != null && targetNodeList.getLength() > 0) {
          for (int j = 0; j < targetNodeList.getLength(); j++) {
              Element el = (Element) targetNodeList.item(j);
              if (el.hasAttribute("type")) {
                  String type = el.getAttribute("type");
                  targetList.add(type);
              }
          }
      }
      
    } catch(ParserConfigurationException e){ // Parser with specified options can't be built
      // All three failures are only logged, so a missing or malformed inventory.xml reaches the
      // caller as an empty list.
      logger.warning("ParserConfigurationException::"+e.getMessage());
      
    } catch(SAXException s) {  //If any parse errors occur.
      logger.warning("SAXException::"+s.getMessage());
    
    } catch(IOException e){
      logger.warning("IOException::"+e.getMessage());
    }
    
    return targetList;
  }
}
