/*
 * Turns bundle.xml text into an EngineeredSystemPatch that holds one child GenericPatch for each
 * sub-patch entry. generate parses the bundle and copies its patch ID and minimum oplan version.
 * For each sub-patch it takes a version from the first target type and builds a child: OPatch
 * entries go through OPatchSingletonPatchValidatorAndGenerator and all others through
 * DefaultPatchValidatorAndGenerator. When an archive stream is supplied, a map built from that
 * stream sets each OPatch child's SQL upgrade mode. The map is cached in instance fields and keyed
 * by stream identity, so concurrent calls on one instance share that cache. Tar and zip streams
 * use parallel overloads that differ only in how the map is built.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.bundle_xml.Subpatch;
import dbmodel.bundle_xml.SystemPatchBundleXML;
import dbmodel.bundle_xml.TargetType;
import dbmodel.patchmodel.EngineeredSystemPatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchPackage;
import dbmodel.patchmodel.PatchingTool;
import dbmodel.util.BundleValidationException;
import dbmodel.util.BundleXmlException;
import dbmodel.util.BundleXmlHelper;
import dbmodel.util.BundleXmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import oracle.dbsysmodel.patchsdk.PatchPackageException;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class EngineeredSystemPatchGeneratorForZip {

  static Logger logger = Logger.getLogger(EngineeredSystemPatchGeneratorForZip.class.getName());

  /**
   * The stream the cached map was last built from. It is compared by reference, so the map is
   * rebuilt only when a different stream object arrives.
   */
  private InputStream mapSource;
  /**
   * Map built from mapSource and looked up by sub-patch ID to find its inventory.
   */
  private HashMap<String, Object> mapForSource;

  public PatchPackage generate(String bundleXmlContent, String patchLocationWhilePatching, List<String> automationXmls)
  throws PatchPackageException {
    // A null stream is not a TarArchiveInputStream, so it takes the zip overload. There the null
    // check skips the upgrade-mode lookup entirely.
    return generate(bundleXmlContent, null, patchLocationWhilePatching, automationXmls);
  }

  public PatchPackage generate(String bundleXmlContent, InputStream patchZip, String patchLocationWhilePatching, List<String> automationXmls) throws PatchPackageException
  {
    /*
     * step 1, parse the bundle.xml file
     * create subpatch objects with patch tool 
     * -- call the opatch singleton class 
     * -- call the non opatch patch type creator based on tool to create patch objects
     */

    EngineeredSystemPatch patch = new EngineeredSystemPatch();

    // this argument could be container or host path
    patch.setPatchLocation(patchLocationWhilePatching);

    // set the bundle.xml content
    patch.setBundleXml(bundleXmlContent);

    // set the automation.xml content
    patch.setAutoXmls(automationXmls);

    SystemPatchBundleXML esysbundle;
    try
    {
      BundleXmlHelper bhxml = new BundleXmlHelper();
      // Parse and validation failures are wrapped into PatchPackageException with distinct
      // messages, and no partial patch is returned.
      esysbundle = bhxml.readBundle(bundleXmlContent);
      patch.setSystemPatchBundleXML(esysbundle);

      patch.setMinOPlanVersion(esysbundle.getAutomation().getOplanVersion());
      patch.setPatchID(esysbundle.getPatchID());

      patch.setSubPatches(new ArrayList<GenericPatch>());
      // Clearing the cache makes the first OPatch sub-patch of this call build a fresh map, even
      // if the same stream object was passed to an earlier call.
      mapSource = null;
      mapForSource = null;

      for (Subpatch subpatch : esysbundle.getSubpatches()) {
        PatchingTool patchingTool = subpatch.getPatchingTool(); 
        logger.log(Level.INFO, "Engineered System contains a patch that is supported with patch tool" + patchingTool.toString());
        // get the target type for the current sub patch
        String subPatchVersion = getTargetVersion(subpatch.getTargetTypes());
        // Any stream that is not a TarArchiveInputStream, including null, is cast to
        // ZipInputStream. A stream of another type makes that cast throw ClassCastException.
        if ( patchZip instanceof TarArchiveInputStream)
          patch.getSubPatches().add(instantiatePatch((TarArchiveInputStream)patchZip, subpatch, patchingTool, patchLocationWhilePatching, esysbundle.getFvalue().getMinOpatchVersion(), subPatchVersion));
        else
          patch.getSubPatches().add(instantiatePatch((ZipInputStream)patchZip, subpatch, patchingTool, patchLocationWhilePatching, esysbundle.getFvalue().getMinOpatchVersion(), subPatchVersion));
      }

    }
    catch (BundleXmlException e) {
      throw new PatchPackageException("Exception thrown while trying to create bundle object.", e);
    } catch (BundleValidationException e) {
      throw new PatchPackageException("The given bundle.xml couldn't be validated", e);
    }

    return patch;
  }

  private GenericPatch instantiatePatch(ZipInputStream patchZip, Subpatch subpatch, PatchingTool patchTool, String patchLocationWhilePatching, String minOpatchVer, String subPatchVersion) throws PatchPackageException {
    // The separator follows the target's OS, not the local one, because the path is used on the
    // target. For example, "/u01/p" and sub-location "123" give "/u01/p/123", or "\\" on a Windows
    // target.
    String FileSeparator = PatchPlanner.getInstance().getOPlanEnv().isTargetOnWindows() ? "\\" : "/";
    GenericPatch patch = null;
    if (patchTool == PatchingTool.OPATCH) {
      // Only a placeholder; it is replaced by the generator's result below.
      patch = new GenericPatch();

      String subPatchDir = patchLocationWhilePatching + FileSeparator + 
      subpatch.getLocation();

      logger.log(Level.INFO, "Found an opatch patch at location " + subPatchDir);

      List<String> applicableTargets = new ArrayList<>();
      for (TargetType target : subpatch.getTargetTypes()) {
        applicableTargets.add(target.getType().toString());
      }
      logger.info("Found sub-patch " + subPatchDir + " applicable to home types " + applicableTargets + 
      " in the bundle.");

      OPatchSingletonPatchValidatorAndGenerator osvg = new OPatchSingletonPatchValidatorAndGenerator();
      // The collected target type names are passed as plain strings. The non-OPatch branch instead
      // converts them through the planner's applicability target.
      patch = osvg.generate(subpatch.getPatchID(), subPatchDir, applicableTargets);
      patch.setVersion(subPatchVersion);

      if (patchZip != null) {
        // check if this patch needs to be applied in upgrade mode        
        if (patchZip != mapSource) {
          // Built only for the first OPatch sub-patch seen with this stream. Later sub-patches
          // reuse mapForSource.
          PatchPlanZipStreamMapConstructor constructor = new PatchPlanZipStreamMapConstructor();
          mapForSource = constructor.ConstructMap(patchZip);
          mapSource = patchZip;
        }
        // If there is no inventory for this ID, the upgrade mode is left untouched. If there is an
        // inventory with a null flag, the mode is set to false.
        PatchInventory inventory = PatchUtils.getPatchInventoryByPatchIDFromMap(mapForSource, subpatch.getPatchID());
        if (inventory != null) {
          Boolean isUpgrade = inventory.issqlPatchInUpgradeMode();
          if (isUpgrade != null) {
            // check if this patch needs to be applied in opatch upgrade mode
            ((OPatchSingleton)patch).setSqlPatchUpgradeMode(isUpgrade.booleanValue());
          }
          else
            ((OPatchSingleton)patch).setSqlPatchUpgradeMode(false);            
        }
      }

      // The casts in the upgrade-mode block already rely on the generator returning an
      // OPatchSingleton.
      assert (patch instanceof OPatchSingleton);
      OPatchSingleton opatchPatch = (OPatchSingleton)patch;
    } else {
      String subPatchDir = patchLocationWhilePatching + FileSeparator + 
      subpatch.getLocation();

      logger.log(Level.INFO, "Found an non opatch patch at location " + subPatchDir);

      List<String> applicableTargets = new ArrayList<>();
      for (TargetType target : subpatch.getTargetTypes()) {
        applicableTargets.add(target.getType().toString());
      }
      logger.info("Found sub-patch " + subPatchDir + " applicable to home types " + applicableTargets + 
      " in the bundle.");

      // Non-OPatch path: the default generator supplies location and tool, then targets, version,
      // ID and the bundle entry's metadata are copied on.
      DefaultPatchValidatorAndGenerator osvg = new DefaultPatchValidatorAndGenerator();
      patch = (GenericPatch)osvg.generate(subPatchDir);
      patch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));
      patch.setVersion(subPatchVersion);
      patch.setPatchID(subpatch.getPatchID());
      BundleXmlUtil.setMetadata(subpatch, patch);
    }

    return patch;
  }

  /**
   * Mirrors the zip overload step for step. Only the map constructor used for the upgrade-mode
   * lookup differs.
   */
  private GenericPatch instantiatePatch(TarArchiveInputStream patchTarGZ, Subpatch subpatch, PatchingTool patchTool, String patchLocationWhilePatching, String minOpatchVer, String subPatchVersion) throws PatchPackageException {
    String FileSeparator = PatchPlanner.getInstance().getOPlanEnv().isTargetOnWindows() ? "\\" : "/";
    GenericPatch patch = null;
    if (patchTool == PatchingTool.OPATCH) {
      patch = new GenericPatch();

      String subPatchDir = patchLocationWhilePatching + FileSeparator + 
      subpatch.getLocation();

      logger.log(Level.INFO, "Found an opatch patch at location " + subPatchDir);

      List<String> applicableTargets = new ArrayList<>();
      for (TargetType target : subpatch.getTargetTypes()) {
        applicableTargets.add(target.getType().toString());
      }
      logger.info("Found sub-patch " + subPatchDir + " applicable to home types " + applicableTargets + 
      " in the bundle.");

      OPatchSingletonPatchValidatorAndGenerator osvg = new OPatchSingletonPatchValidatorAndGenerator();
      patch = osvg.generate(subpatch.getPatchID(), subPatchDir, applicableTargets);
      patch.setVersion(subPatchVersion);

      if (patchTarGZ != null) {
        // check if this patch needs to be applied in upgrade mode
        
        if (patchTarGZ != mapSource) {
          // Same caching rule as the zip path: the map is rebuilt only when this tar stream
          // differs by reference from the one cached.
          TarArchiveInputStreamMapConstructor constructor = new TarArchiveInputStreamMapConstructor();
          mapForSource = constructor.ConstructMap(patchTarGZ);
          mapSource = patchTarGZ;
        }
        PatchInventory inventory = PatchUtils.getPatchInventoryByPatchIDFromMap(mapForSource, subpatch.getPatchID());
        if (inventory != null) {
          Boolean isUpgrade = inventory.issqlPatchInUpgradeMode();
          if (isUpgrade != null) {
            // check if this patch needs to be applied in opatch upgrade mode
            ((OPatchSingleton)patch).setSqlPatchUpgradeMode(isUpgrade.booleanValue());
          }
          else
            ((OPatchSingleton)patch).setSqlPatchUpgradeMode(false); 
        }
      }

      assert (patch instanceof OPatchSingleton);
      OPatchSingleton opatchPatch = (OPatchSingleton)patch;
    }
    else {
      String subPatchDir = patchLocationWhilePatching + FileSeparator + 
      subpatch.getLocation();

      logger.log(Level.INFO, "Found an non opatch patch at location " + subPatchDir);

      List<String> applicableTargets = new ArrayList<>();
      for (TargetType target : subpatch.getTargetTypes()) {
        applicableTargets.add(target.getType().toString());
      }
      logger.info("Found sub-patch " + subPatchDir + " applicable to home types " + applicableTargets + 
      " in the bundle.");

      DefaultPatchValidatorAndGenerator osvg = new DefaultPatchValidatorAndGenerator();
      patch = (GenericPatch)osvg.generate(subPatchDir);
      patch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));
      patch.setVersion(subPatchVersion);
      patch.setPatchID(subpatch.getPatchID());
      BundleXmlUtil.setMetadata(subpatch, patch);
    }

    return patch;
  }

  /**
   * Returns the version of the first target type only. For example, targets listed as [A at 19, B
   * at 21] yield "19". A null or empty list throws, and a first target without a version yields
   * null.
   */
  private String getTargetVersion(List<TargetType> subPatchTargetTypes) throws PatchPackageException
  {
    String version = null;
    if ( (subPatchTargetTypes != null) && (!subPatchTargetTypes.isEmpty()))
    {
      // The list is known to be non-empty here, so hasNext is always true.
      Iterator iterator = subPatchTargetTypes.iterator(); 
      if (iterator.hasNext()) {
        TargetType subPatchTarget = (TargetType)iterator.next();
        version = subPatchTarget.getVersion();
      }
      logger.info("sub patch version: " + version);
    }
    else throw new PatchPackageException("The given patch has no target types.");
    return version;
  }
}
