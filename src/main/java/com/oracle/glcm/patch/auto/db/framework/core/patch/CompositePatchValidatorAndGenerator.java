/*
 * Builds CompositePatch models, either from a patch directory on disk or from a map of zip-entry
 * contents. isPatchValid(String) accepts a directory when it has no bundle.xml, no top-level
 * inventory.xml, and a subdirectory holding both inventory.xml and composite.xml. generate(String)
 * turns each valid subdirectory into a singleton through OPatchSingletonPatchValidatorAndGenerator
 * and folds the singletons' flags, platforms and OPatch version into the composite. It also loads
 * patchmd.xml and the automation folder. Other overloads attach applicable targets through
 * PatchPlanner's integration factory, or build a bare patch from an id.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.patchmodel.CompositePatch;
import dbmodel.patchmodel.GenericSingletonPatch;
import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchPackage;
import dbmodel.patchmodel.PatchingTool;
import dbmodel.util.BundleValidationException;
import dbmodel.util.BundleXmlException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.patchsdk.PatchPackageException;
import oracle.dbsysmodel.patchsdk.PatchValidatorAndGenerator;
import oracle.sysman.oii.oiii.OiiiVersion;

public class CompositePatchValidatorAndGenerator implements
    PatchValidatorAndGenerator {
    static Logger logger = Logger
        .getLogger(CompositePatchValidatorAndGenerator.class
                   .getName());
    /**
     * Relative to the patch or sub-patch directory, and built with the platform separator, e.g.
     * etc/config/inventory.xml on Unix.
     */
    private final String INV_XML=
                  "etc"+File.separator+"config"+File.separator+"inventory.xml";
    private final String COMPOSITE_XML=
                 "etc"+File.separator+"config"+File.separator+"composite.xml";
    private final String PATCHMD_XML="patchmd.xml";
    private final String AUTOMATIONXML_FOLDER="automation";
    private final String BUNDLE_XML = "bundle.xml";
    private final String RESOURCE_BUNDLE="messages.properties";

    @Override
    public boolean isPatchValid(String patchLocation)
        throws PatchPackageException {
        // The assert only runs with assertions enabled; otherwise a null location fails later in
        // new File with a NullPointerException.
        assert patchLocation != null;

        // validation of given patchLocation
        File patchDir = new File(patchLocation);
        if (!patchDir.exists()) {
            throw new PatchPackageException("Patch Location " + patchLocation +
                                            " does not exist.");
        }
        if (!patchDir.isDirectory()) {
            throw new PatchPackageException("Patch Location " + patchLocation +
                                            " does not represent a directory");
        }
        //check for bundle file
        StringBuffer bundleXmlLoc = new StringBuffer(patchLocation);
        bundleXmlLoc.append(File.separator);
        bundleXmlLoc.append(BUNDLE_XML);
        File bxml = new File(bundleXmlLoc.toString());
        // bundle.xml is checked first, so a directory containing it is rejected even if it also
        // has composite sub-patches.
        if (bxml.exists()) {
            logger.log(Level.FINE,"bundle.xml found at " + bundleXmlLoc.toString() +
                                  " which implies it is either a system patch or a bundle patch.");
            return false;
        }

        StringBuffer inventoryXMLLoc = new StringBuffer(patchLocation);
        inventoryXMLLoc.append(File.separator);
        inventoryXMLLoc.append(INV_XML);
        File invxml = new File(inventoryXMLLoc.toString());
        // A top-level inventory.xml means the directory is itself a single patch, not a composite.
        if (invxml.exists()) {
            logger.log(Level.FINE,"inventory.xml found at " + inventoryXMLLoc.toString() +
                                  " which implies it is an OPatch Singleton patch");
            return false;
        }
        else if (!invxml.exists()) {
       
                 // Only direct children are scanned. The first subdirectory with both
                 // inventory.xml and composite.xml as regular files makes this a composite;
                 // subdirectories with only one of them are ignored.
                 for(File subPatch : patchDir.listFiles()) {
                     if(subPatch.isDirectory()) {
                          File subPatchinvxml =  new File(subPatch,INV_XML);
                          File compositeXml = new File(subPatch,COMPOSITE_XML);
                        if(subPatchinvxml.isFile() && compositeXml.isFile()) {
                             logger.log(Level.INFO,"Inventory.xml found at "+ subPatchinvxml.getAbsolutePath()+" "+
                                      "which implies it contains a valid OPatch Singleton patch. Also contains patch with composite.xml "+
                                      "at "+compositeXml.getAbsolutePath());
                             return true;
                        }
                     }   
           
                 }
            }    
        // Reached when no subdirectory qualifies, including when the directory is empty.
        return false;
    }

    /**
     * Class.getMethod only finds public methods, inherited ones included. It returns false when no
     * method has that exact name and parameter type list.
     */
    public boolean isMethodValid(Class className, String method, 
                                 Class[] parameterTypes) {
        try {
            className.getMethod(method, parameterTypes);
        } catch (NoSuchMethodException e) {
            return false;
        }
        return true;
    }

    @Override
    public PatchPackage generate(String patchLocation)
        throws PatchPackageException {
        assert(patchLocation != null);
        File patchDir = new File(patchLocation);
        if(!patchDir.exists()) {
            throw new PatchPackageException("The given patchLocation " + 
                                             patchLocation + " does not exist");
        }
        if(!patchDir.isDirectory()) {
            throw new PatchPackageException("The given patchLocation " + 
                                            patchLocation + 
                                            " does not represent a directory");
        }


        // The composite starts with an empty sub-patch list, which the loop below fills in place
        // through getSubPatches().
        CompositePatch patch = new CompositePatch();
        patch.setPatchLocation(patchLocation);
        patch.setPatchTool(getPatchTool());
        List<GenericSingletonPatch> subpatches = 
              new ArrayList<GenericSingletonPatch>();
        patch.setSubPatches(subpatches);
        // Each subdirectory is judged by the singleton validator, and invalid ones are skipped
        // silently. Sub-patch order follows listFiles, whose order is not specified.
        for(File subPatch : patchDir.listFiles()) {
            if(subPatch.isDirectory()) {
                 File compositeXml = new File(subPatch,COMPOSITE_XML);
                OPatchSingletonPatchValidatorAndGenerator osvg = 
                    new OPatchSingletonPatchValidatorAndGenerator();
                if(osvg.isPatchValid(subPatch.getAbsolutePath())) {
                    PatchPackage subpatch = 
                        osvg.generate(subPatch.getAbsolutePath());
                    patch.getSubPatches().add((GenericSingletonPatch)subpatch);
                    // The sub-patch whose directory holds composite.xml supplies the composite's
                    // patch id and rollback id. If several do, the last one listed wins.
                    if(compositeXml.exists() && compositeXml.isFile()) {
                        patch.setPatchID(subpatch.getPatchID());
                        patch.setPatchIdOfRollbackPatch(subpatch.getPatchID());
                    }
                }
            }    
        }
        // Aggregation rules: the minimum OPatch version is the latest among the sub-patches, the
        // composite is rolling only if every sub-patch is, it is SQL if any sub-patch is, and it
        // needs shutdown if any non-null shutdown flag is true. Sub-patches that are not
        // OPatchSingleton are left out.
        String minOPatchVersion = null;
        boolean isRollingPatch = true;
        boolean isInstanceShutdownPatch = false;
        boolean instanceShutdownPatchIsNull = true;
        boolean isSqlPatch = false;
        List<String> supportedPlatforms = null;
        for(GenericSingletonPatch spatch : patch.getSubPatches()) {
            if(spatch instanceof OPatchSingleton) {
                OPatchSingleton subPatch = (OPatchSingleton)spatch;
                if(subPatch.getMinimumOPatchVersion() != null) {
                    if(minOPatchVersion == null) {
                        minOPatchVersion = 
                                subPatch.getMinimumOPatchVersion();
                    } else if(new OiiiVersion(subPatch.getMinimumOPatchVersion())
                           .laterThan(new OiiiVersion(minOPatchVersion))) {
                        minOPatchVersion = 
                                subPatch.getMinimumOPatchVersion();
                    }
                }
                isRollingPatch &= subPatch.getRollingPatch();
                // A null shutdown flag is neither true nor false here; it only leaves
                // instanceShutdownPatchIsNull set.
                if(subPatch.getInstanceShutdownPatch() != null) {
                   instanceShutdownPatchIsNull = false;
                   isInstanceShutdownPatch |= subPatch.getInstanceShutdownPatch();  
                }
                isSqlPatch |= subPatch.getSqlPatch();
                // The first singleton's platform list becomes the reference. List.equals is
                // order-sensitive, so a later [linux, solaris] against [solaris, linux] also
                // throws.
                if(supportedPlatforms == null) {
                   supportedPlatforms = subPatch.getSupportedPlatforms();
                }
                else {
                    if(!supportedPlatforms.equals(subPatch.getSupportedPlatforms())) {
                       throw(new PatchPackageException("The composite patch at location " + 
                                                       patchLocation + "contains"+
                                                       "sub patches with different supported platforms"));  
                    }
                   
                }
            }
        }
        // When no sub-patch reported a shutdown flag, including when there are no sub-patches, the
        // composite is marked as needing instance shutdown.
        if(instanceShutdownPatchIsNull) {
          //make isInstanceShutdownPatch true
          isInstanceShutdownPatch = true;
        }
        patch.setMinimumOPatchVersion(minOPatchVersion);
        patch.setRollingPatch(new Boolean(isRollingPatch));
        patch.setInstanceShutdownPatch(new Boolean(isInstanceShutdownPatch));
        patch.setSqlPatch(new Boolean(isSqlPatch));
        patch.setSupportedPlatforms(supportedPlatforms);
        // patchmd.xml is optional. When present it is read whole as text using the platform
        // default charset.
        File patchmdxml = new File(patchDir,PATCHMD_XML);
        if(patchmdxml.isFile()) {
          try {
             patch.setPatchMDxml(IOUtils.getContent(new FileInputStream(patchmdxml)).toString());
           }
          catch(IOException e) {
              throw(new PatchPackageException("Exception while reading patchmd.xml",e));
          }
        }
      // The automation folder is optional; if it is absent, the location is set to null. If
      // present, it must be a non-empty directory, or generation fails.
      File automationXmlFolderLocation = new File(patchDir,AUTOMATIONXML_FOLDER);
      if(automationXmlFolderLocation.exists()) {
         if(automationXmlFolderLocation.isDirectory()) {
             if((automationXmlFolderLocation.listFiles() == null) || (automationXmlFolderLocation.listFiles().length == 0)) {
                 throw(new PatchPackageException(automationXmlFolderLocation.getAbsolutePath()+
                              " exists but does not contain any automationXmls."));
             }
             List<String> automationXmls = new ArrayList<String>();
             patch.setAutomationXmlLocation(automationXmlFolderLocation.getAbsolutePath());
             for(File file : automationXmlFolderLocation.listFiles()) {
                if((file.isFile())) {
                  try{
                     // messages.properties becomes the resource bundle, and every other regular
                     // file's text is added as an automation XML. Subdirectories are ignored, so a
                     // folder holding only subdirectories yields an empty list.
                     if(RESOURCE_BUNDLE.equals(file.getName())) {
                         patch.setResourceBundle(IOUtils.getContent(new FileInputStream(file)).toString());
                     }
                     else {
                         automationXmls.add(IOUtils.getContent(new FileInputStream(file)).toString());
                     }
                  }
                 catch(IOException e) {
                    throw(new PatchPackageException("Couldn't read the file from " + 
                                                "automation folder",e));
                                    }
                 }
               }
             patch.setAutoXmls(automationXmls);
           }
           else {
             throw(new PatchPackageException(automationXmlFolderLocation.getAbsolutePath() + 
                                                 " exists but is not a folder"));
           }               
        }
        else {
          patch.setAutomationXmlLocation(null);
        }
        // Targets are left empty here; the overloads below replace them with the planner's
        // converted list.
        List<String> applicableTargets = new ArrayList<String>();       
        patch.setApplicableTargets(applicableTargets);
        return patch;
            
    }

    /**
     * Reads the directory fully through generate(String), then swaps in the targets converted by
     * the planner's applicability target.
     */
    public CompositePatch generate(String patchLocation, 
                                   List<String> applicableTargets) throws PatchPackageException {
        CompositePatch patch = (CompositePatch)generate(patchLocation);      
        patch.setApplicableTargets( 
        PatchPlanner.getInstance().getOPlanIntgFactory().
                getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));
        return patch;
    }
  
    /**
     * Modifies the given patch in place and returns that same instance.
     */
    public static CompositePatch addApplicabilityTargets(CompositePatch patch, List<String> applicableTargets)
        throws PatchPackageException{

        patch.setApplicableTargets(
            PatchPlanner.getInstance().getOPlanIntgFactory().
                getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));
        return patch;
    }
    
    /**
     * Nothing is read from disk here: the patch has only an id, location, targets and tool, with
     * no sub-patches or aggregated flags.
     */
    public CompositePatch generate(String patchID, String patchLocation, 
                                   List<String> applicableTargets) throws PatchPackageException {        
        CompositePatch patch = new CompositePatch();
        patch.setPatchLocation(patchLocation);
        patch.setPatchID(patchID);
        patch.setPatchIdOfRollbackPatch(patchID);
        patch.setApplicableTargets(
            PatchPlanner.getInstance().getOPlanIntgFactory().
                getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));
        patch.setPatchTool(getPatchTool());
        return patch;
    }

    @Override
    public String getPatchTool() {
        return PatchingTool.OPATCH.toString();
    }
    @SuppressWarnings("rawtypes")
    public boolean isPatchValid(Map map) throws PatchPackageException {
          // In the map form, any bundle.xml entry rules out a composite. Otherwise exactly one
          // entry under "COMPOSITE_XML" is required, and zero or two entries give false.
          String[] bundleXml = PatchUtils.getBundleXmlFromZipStreamMap(map);
          if(bundleXml != null && bundleXml.length != 0) {
             return false;
          }
          else {
             Map compositeMap = (Map)map.get("COMPOSITE_XML");
             int compositeXMLNum = compositeMap.size();
             if( compositeXMLNum == 1 ) {
                return true;
             }
             else {
                return false;
             }
          }
    }
    @SuppressWarnings("rawtypes")
    public PatchPackage generate(Map map) throws PatchPackageException {
          CompositePatch compositePatch = new CompositePatch();
          compositePatch.setAutoXmls(PatchUtils.getAutoXmlsFromZipStreamMap(map));
          compositePatch.setResourceBundle(PatchUtils.getMessagePropertyFromZipStreamMap(map));
          compositePatch.setPatchMDxml(PatchUtils.getPatchmdFromZipMap(map));
          String compositeXML = PatchUtils.getCompositeXMlFromZipStreamMap(map);
          // Without composite.xml the sub-patch ids are unknown, so generation stops here.
          if(null == compositeXML) {
            logger.log(Level.FINE,"composite.xml was not found in the given patch zip file");
            throw(new PatchPackageException("composite.xml was not found in the given patch zip file"));  
          }
          PatchCompositeXML pcxml = null ;
          // The three parse failures are each wrapped in a PatchPackageException that keeps the
          // cause.
          try {
                pcxml = new PatchCompositeXML(compositeXML);
          }
          catch(BundleValidationException e) {
            throw(new PatchPackageException("The given compositexml context does not represent a valid ",e));
          }
          catch(IOException e) {
            throw(new PatchPackageException("Exception while reading the composite.xml", e));  
          }
          catch(BundleXmlException e) {
            throw (new PatchPackageException("Exception occured while trying to get compositexml object",e));  
          }
          // Sub-patches follow the order of ids in composite.xml. Each id takes the first
          // inventory with the same patch id, and ids with no inventory are skipped.
          List<String> subPatchIDs = pcxml.getSubPatches();
          List<GenericSingletonPatch> subPatches = new ArrayList<GenericSingletonPatch>();
          PatchInventory[] inventoryList = PatchUtils.getPatchInventoryFromZipMap(map);
          boolean isInstanceShutdownPatch = false;
          boolean instanceShutdownPatchIsNull = true;
          for(String subPatchID : subPatchIDs) {
              for(int i = 0; i < inventoryList.length; i++) {
                PatchInventory inventory = inventoryList[i];
                if(subPatchID.equals(inventory.getPatchID())) {
                        OPatchSingleton subPatch = new OPatchSingleton();
                        PatchUtils.setSingletonPatchInfoByPatchInventory(
                            subPatch, inventory);
                  if(subPatch.getInstanceShutdownPatch() != null) {
                     instanceShutdownPatchIsNull = false;
                     isInstanceShutdownPatch |= subPatch.getInstanceShutdownPatch();
                  }
                  subPatches.add(subPatch);
                        break;
                }
                // While no patch id is set, the constituent id of the inventory being checked, one
                // that did not match the current sub-patch id, becomes the patch id and rollback
                // id. After that it is never changed.
                if(compositePatch.getPatchID() == null) {
                         compositePatch.setPatchID(inventory.getConstituentID());
                         compositePatch.setPatchIdOfRollbackPatch(inventory.getConstituentID());
                }               
              }            
          }
          // Same default as the directory form: with no shutdown flag reported, shutdown is
          // assumed.
          if(instanceShutdownPatchIsNull) {
             isInstanceShutdownPatch = true;
          }                    
          compositePatch.setSubPatches(subPatches);
          // Only the shutdown flag is aggregated in this form; rolling, SQL, platforms and minimum
          // OPatch version are not set here.
          compositePatch.setInstanceShutdownPatch(isInstanceShutdownPatch);
          return compositePatch;
    }
}
