package com.oracle.glcm.patch.auto.db.framework.core.patch;

import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchBundlexml;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.patchmodel.CompositePatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchBundle;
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

/**
 * This implementation of PatchValidatorAndGenerator allows to validate and generate Bundle patches for which the bundle.xml
 * is of the older format with information about the list of patches (patches order) and applicable targets for each patch.
 */
public class OPatchBundlePatchValidatorAndGenerator implements PatchValidatorAndGenerator {
    static Logger logger = Logger.getLogger(OPatchBundlePatchValidatorAndGenerator.class.getName());


    /**
     * This is the name of the bundle descriptor, both in the patch directory and when compared
     * against the bundle path found in the zip.
     */
    public static final String BUNDLE_XML = "bundle.xml";
    /**
     * Despite its name this is a folder name, not an xml file.
     */
    public static final String AUTOMATION_XML = "automation";
    public static final String RESOURCE_BUNDLE = "messages.properties";

    /**
     * Validates the patch at the given location.
     * <p/> The location must be an existing directory.
     * <p/> If no bundle.xml exists in it, the patch is not valid.
     * <p/> <b>NOTE</b>: If the bundle.xml exists at the patchLocation then it must parse as an older format bundle.xml,
     * otherwise the patch is not valid.
     *
     * @param patchLocation the location of the patch.
     * @return true if the patch is valid otherwise false
     * @throws PatchPackageException
     */
    @Override
    public boolean isPatchValid(String patchLocation) throws PatchPackageException {
        // Asserts run only when enabled. Otherwise a null location fails in the File constructor
        // with a NullPointerException.
        assert (patchLocation != null);

        File patchDir = new File(patchLocation);
        // A missing or non-directory location is an error. Only a missing bundle.xml makes the
        // patch merely invalid.
        if (!patchDir.exists()) {
            throw new PatchPackageException("Patch Location " + patchLocation + " does not exist.");
        }
        if (!patchDir.isDirectory()) {
            throw new PatchPackageException("The patch specified by the given location " + patchLocation + " is not a directory");
        }

        // Check for bundle xml.
        StringBuffer bundleXMLLoc = new StringBuffer(patchLocation);
        bundleXMLLoc.append(File.separator);
        bundleXMLLoc.append(BUNDLE_XML);
        File bxml = new File(bundleXMLLoc.toString());
        if (!bxml.exists()) {
            logger.log(Level.INFO, "Bundle.xml does not exist");
            return false;
        }

        if (!bxml.isFile()) {
            throw new PatchPackageException("Bundle.xml exists at location " + bxml.getAbsolutePath() + " but is not a file");
        }

        try {

            // The parsed object is discarded; parsing is done only to tell formats apart.
            // BundleValidationException means a new-format bundle.xml and yields false, while a
            // malformed or unreadable file is an error.
            new PatchBundlexml(IOUtils.getContent(new FileInputStream(bxml)).toString());

        } catch (IOException e) {
            throw new PatchPackageException("Exception while reading the input stream.");
        } catch (BundleXmlException e) {
            throw new PatchPackageException("Exception occured while trying to read the bundle.xml", e);
        } catch (BundleValidationException e) {
            // Generation of bundleXml threw an error which implies that it's a new format bundle.xml
            // Hence, can't be a valid Bundle Patch therefore.
            logger.log(Level.INFO, "Exception while making the PatchBundlexml object." +
                    " This might imply" +
                    "that the bundle.xml is of the new format corresponding to " +
                    "the EngineeredSystemPatch");
            return false;
        }


        return true;

    }


    /**
     * Generate the PatchBundle object based on the patch location.
     * <p/>
     * <b>NOTE</b>: The patch location must contain a bundle.xml. An optional folder called automation,
     * if present, must be non-empty; its messages.properties becomes the resource bundle and the other
     * files become the automation xmls.
     * <ol>This method does following:
     * <li>1. Validates the bundle.xml as a PatchBundlexml</li>
     * <li>2. For each sub patch in the bundle.xml, generates a GenericPatch</li>
     * <li>3. Sets the patch tool, the bundle xml, the automation xmls, the resource bundle, the rolling flag
     * (true only if all sub patches are rolling) and the patch id of the first sub patch.</li></ol>
     *
     * @param patchLocation location of the patch.
     * @return a PatchPackage object
     */
    @Override
    public PatchPackage generate(String patchLocation) throws PatchPackageException {
        assert (patchLocation != null);

        File patchDir = new File(patchLocation);

        if (!patchDir.exists()) {
            throw new PatchPackageException("The given patchLocation " + patchLocation + " does not exist");
        }
        if (!patchDir.isDirectory()) {
            throw new PatchPackageException("The patchLocation " + patchLocation + " specified is not a directory");
        }

        // Get bundle.xml file location
        StringBuffer bundleXMLLoc = new StringBuffer(patchLocation);
        bundleXMLLoc.append(File.separator);
        bundleXMLLoc.append(BUNDLE_XML);

        File bundlexml = new File(bundleXMLLoc.toString());

        // A bundle.xml that exists but is not a file is treated the same as a missing one.
        if ((!bundlexml.exists() || !bundlexml.isFile())) {
            throw new PatchPackageException("Location " + patchDir.getAbsolutePath() + "does not contain " + "'bundle.xml' file.");
        }


        PatchBundle patch = new PatchBundle();

        // update the patch location.
        patch.setPatchLocation(patchLocation);

        // set the patching tool
        patch.setPatchTool(this.getPatchTool());

        // set the bundle xml file location
        patch.setBundleXmlLoc(bundlexml.getAbsolutePath());

        String bundlexmlContent;

        try {
            bundlexmlContent = IOUtils.getContent(new FileInputStream(bundlexml)).toString();
            // Unlike isPatchValid, a new-format bundle.xml is an error here, so callers are
            // expected to check isPatchValid first.
            new PatchBundlexml(bundlexmlContent);
        } catch (IOException e) {
            throw new PatchPackageException("Exception while reading bundle.xml", e);
        } catch (BundleXmlException e) {
            throw new PatchPackageException("Exception occured while trying to create bundleXml object");
        } catch (BundleValidationException e) {
            throw new PatchPackageException("The bundle.xml in the patch does not correspond to a Bundle Patch. " +
                    "Hence,PatchBundle object cannot be created.");
        }

        // Stored only after it parsed, because instantiatePatches reparses this content.
        patch.setBundleXml(bundlexmlContent);

        // get the automation xml file locations.
        // Report an error if the folder exists but is not a folder or is empty.
        File automationXmlFolderLocation = new File(patchDir, AUTOMATION_XML);
        // The automation folder is optional. When present it must be a non-empty directory.
        if (automationXmlFolderLocation.exists()) {


            if (!automationXmlFolderLocation.isDirectory()) {
                throw new PatchPackageException(automationXmlFolderLocation.getAbsolutePath() + " exists but is not a folder");
            }

            // listFiles returns null on an I/O error. A folder holding only subdirectories passes
            // this check, but they are skipped below and can leave automationXmls empty.
            if (automationXmlFolderLocation.listFiles() == null || automationXmlFolderLocation.listFiles().length == 0) {
                throw new PatchPackageException(automationXmlFolderLocation.getAbsolutePath() + " exists but does not contain any " + "automationXmls.");
            }

            patch.setAutomationXmlLocation(automationXmlFolderLocation.getAbsolutePath());


            File[] automationFiles = automationXmlFolderLocation.listFiles();


            List<String> automationXmls = new ArrayList<String>();

            for (File file : automationFiles) {
                if (file.isFile()) {
                    try {
                        // messages.properties is kept out of the automation xmls. The order of the
                        // remaining xmls follows listFiles, which guarantees no order.
                        if (RESOURCE_BUNDLE.equals(file.getName())) {
                            // set the resource bundle file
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


        } else {
            // Without the folder there is no automation location; the automation xmls and resource
            // bundle are not set.
            patch.setAutomationXmlLocation(null);
        }


        patch.setSubPatches(instantiatePatches(patchDir, patch.getBundleXml()));

        // check if all the subpatches are Rolling Patches.
        boolean areAllSubPatchesRolling = true;


        for (GenericPatch subPatch : patch.getSubPatches()) {
            // A null rolling flag counts as not rolling. With no sub patches the bundle is marked
            // rolling, because nothing clears the flag.
            if ((subPatch.getRollingPatch() != null) && subPatch.getRollingPatch()) {
                continue;
            }
            areAllSubPatchesRolling = false;
        }

        patch.setRollingPatch(new Boolean(areAllSubPatchesRolling));
        // This must run after setSubPatches, since the ID comes from the first sub patch. It is
        // null when the bundle lists none.
        patch.setPatchID(getPatchID(patch));


        return patch;
    }

    /*
    * This method returns a list of patches that is given by the Bundle.xml
    * Each patch is generated by the first supported validator and generator that accepts it.
    * this method throws an exception if a patch is not valid.
    */
    private List<GenericPatch> instantiatePatches(File patchDir,
                                                  String bundleXmlContent) throws PatchPackageException {
        PatchBundlexml pbxml;
        try {
            pbxml = new PatchBundlexml(bundleXmlContent);

        } catch (IOException e) {
            throw new PatchPackageException("Exception while reading bundle.xml", e);

        } catch (BundleXmlException e) {
            throw new PatchPackageException("Exception while trying to create the object", e);
        } catch (BundleValidationException e) {
            throw new PatchPackageException("Couldn't validate the bundle.xml", e);
        }


        List<GenericPatch> subPatches = new ArrayList<GenericPatch>();
        // Sub patches keep the order given in bundle.xml and are resolved relative to patchDir.
        for (String patchloc : pbxml.getPatchesOrder()) {

            File subPatchDir = new File(patchDir, patchloc);
            // isDirectory is also false for a missing path, so a missing sub patch is reported
            // here.
            if (!subPatchDir.isDirectory()) {
                throw new PatchPackageException("Sub-patch path " + subPatchDir
                        + " specified in bundle.xml does not exists.");
            }

            logger.info("Found sub-patch " + subPatchDir
                    + " applicable to home types "
                    + pbxml.getPatchToTargetList().get(patchloc)
                    + " in the bundle.");
            PatchPackage subPatch = null;
            // Try with all the providers.

            for (PatchValidatorAndGenerator pvg : SupportedPatchTools
                    .getSupportedBundlePatchGenericPatchValidatorAndGenerators()) {

                // The first validator in the supported list that accepts the directory generates
                // the sub patch, so the list order decides which tool wins. A non-GenericPatch
                // result is rejected rather than skipped.
                if (pvg.isPatchValid(subPatchDir.getAbsolutePath())) {
                    subPatch = pvg.generate(subPatchDir.getAbsolutePath());
                    if (!(subPatch instanceof GenericPatch)) {
                        throw new PatchPackageException("The subpatch is not a valid bundle patch subpatch type.");
                    }
                    break;
                }
            }

            // No provider could validate and generate the sub patch.
            if (subPatch == null) {
                throw new PatchPackageException("Couldn't generate the patch object because the patch is not supported " +
                        "and" +
                        "could not be validated/generated by any of the PatchValidatorAndGenerator for a bundle patch.");
            }

            // Set the applicable targets:
            GenericPatch subpatch = (GenericPatch) subPatch;
            // Targets come from the bundle.xml entry for this sub patch and override whatever the
            // generator set.
            subpatch.setApplicableTargets(pbxml.getPatchToTargetList().get(patchloc));

            subPatches.add(subpatch);

        }
        return subPatches;
    }


    /**
     * This is to be called while patching
     * this will be used as the bundlePatch is unrolled.
     *
     * @param bundleXmlContent
     * @param patchLocationWhilePatching
     * @param automationXmls
     * @return
     */
    public PatchPackage generate(String bundleXmlContent,
                                 String patchLocationWhilePatching,
                                 List<String> automationXmls) throws PatchPackageException {
        // No rolling flag is computed on this path, unlike the directory-based generate.
        PatchBundle patch = new PatchBundle();

        // update the patch location.
        patch.setPatchLocation(patchLocationWhilePatching);

        // set the patching tool
        patch.setPatchTool(this.getPatchTool());

        // set the bundle xml content
        patch.setBundleXml(bundleXmlContent);

        patch.setAutoXmls(automationXmls);


        // getPatchLocation is a String, so this calls the String overload. It never touches the
        // file system and builds every sub patch as an OPatch singleton, without asking the
        // supported validators.
        patch.setSubPatches(instantiatePatches(patch
                .getPatchLocation(), patch
                .getBundleXml()));
        patch.setPatchID(getPatchID(patch));
        return patch;
    }


    /*
     * Will be used during patching typically as unrolling
     */
    private List<GenericPatch> instantiatePatches(
            String patchLocationWhilePatching,
            String bundleXmlContent) throws PatchPackageException {


        // The separator follows the target platform, not the local File.separator, because the
        // path is used on the target. For example, location C:\p and entry 123 give C:\p\123.
        String FileSeparator = PatchPlanner.getInstance().getOPlanEnv().isTargetOnWindows() ? "\\" : "/";

        List<GenericPatch> subPatches = new ArrayList<GenericPatch>();

        PatchBundlexml pbxml;
        try {
            pbxml = new PatchBundlexml(bundleXmlContent);

        } catch (BundleValidationException e) {
            throw new PatchPackageException("The given bundleXmlContent does not represent a valid ", e);
        } catch (IOException e) {
            throw new PatchPackageException("Exception while reading the bundle.xml", e);
        } catch (BundleXmlException e) {
            throw new PatchPackageException("Exception occured while trying to get BundleXml object", e);
        }


        // Each sub patch directory is resolved relative to the patch location, if one is given.
        for (String patchloc : pbxml.getPatchesOrder()) {

            String subPatchDir = null;
            // With no location, the bundle entry is used as the sub patch directory unchanged.
            if (patchLocationWhilePatching != null) {
                subPatchDir = patchLocationWhilePatching + FileSeparator + patchloc;
            } else {
                subPatchDir = patchloc;
            }

            logger.info("Found sub-patch " + subPatchDir
                    + " applicable to home types "
                    + pbxml.getPatchToTargetList().get(patchloc)
                    + " in the bundle.");
            // The patch ID is the last path element of the bundle entry, so sub/123 gives 123.
            String patchID = new File(patchloc).getName();

            OPatchSingletonPatchValidatorAndGenerator osvg = new OPatchSingletonPatchValidatorAndGenerator();
            subPatches.add(osvg.generate(patchID,
                    subPatchDir,
                    pbxml.getPatchToTargetList().get(patchloc)));

        }

        return subPatches;
    }

    /**
     * Builds the sub patches of the bundle from the patch zip stream map.
     * @param patchLocationWhilePatching
     * @param bundleXmlContent
     * @param map
     * @return
     */
    private List<GenericPatch> instantiatePatches(
            String patchLocationWhilePatching,
            String bundleXmlContent,
            Map map) throws PatchPackageException {
        PatchInventory[] inventoryList = PatchUtils.getPatchInventoryFromZipMap(map);
        String FileSeparator = PatchPlanner.getInstance().getOPlanEnv().isTargetOnWindows() ? "\\" : "/";

        List<GenericPatch> subPatches = new ArrayList<GenericPatch>();

        PatchBundlexml pbxml;
        try {
            pbxml = new PatchBundlexml(bundleXmlContent);

        } catch (BundleValidationException e) {
            throw new PatchPackageException("The given bundleXmlContent does not represent a valid ", e);
        } catch (IOException e) {
            throw new PatchPackageException("Exception while reading the bundle.xml", e);
        } catch (BundleXmlException e) {
            throw new PatchPackageException("Exception occured while trying to get BundleXml object", e);
        }


        // Each sub patch directory is resolved relative to the patch location, if one is given.
        for (String patchLoc : pbxml.getPatchesOrder()) {
            // Composite sub patches are handled before, and instead of, the inventory match below.
            if (PatchUtils.isCompositeSubPatch(patchLoc, map)) {
                CompositePatch compositePatch = PatchUtils.getCompositePatch(map, patchLoc);
                String subPatchDir = null;
                if (patchLocationWhilePatching != null) {
                    subPatchDir = patchLocationWhilePatching + FileSeparator + patchLoc;
                } else {
                    subPatchDir = patchLoc;
                }
                compositePatch.setPatchLocation(subPatchDir);
                List<String> applicationTargets = pbxml.getPatchToTargetList().get(patchLoc);
                compositePatch.setPatchMDxml(PatchUtils.getPatchmdFromZipMap(subPatchDir, map));
                // Raw targets from bundle.xml are converted into the OPlan-recognized form before
                // being stored.
                compositePatch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicationTargets));
                subPatches.add(compositePatch);
                continue;
            }
            String subPatchDir = null;
            if (patchLocationWhilePatching != null) {
                subPatchDir = patchLocationWhilePatching + FileSeparator + patchLoc;
            } else {
                subPatchDir = patchLoc;
            }

            logger.info("Found sub-patch " + subPatchDir + " applicable to home types " + pbxml.getPatchToTargetList().get(patchLoc) + " in the bundle.");
            OPatchSingleton subPatch = null;
            for (int i = 0; i < inventoryList.length; i++) {
                PatchInventory inventory = inventoryList[i];
                // we assume this folder name always co-relate with patch inventory's patchID.
                if (patchLoc.contains(inventory.getPatchID())) {
                    subPatch = new OPatchSingleton();
                    PatchUtils.setSingletonPatchInfoByPatchInventory(subPatch, inventory);
                    // The stored location is the bundle-relative patchLoc, while patchmd is looked
                    // up under subPatchDir.
                    subPatch.setPatchLocation(patchLoc);
                    subPatch.setPatchMDxml(PatchUtils.getPatchmdFromZipMap(subPatchDir, map));
                    List<String> applicationTargets = pbxml.getPatchToTargetList().get(patchLoc);
                    subPatch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicationTargets));
                    subPatches.add(subPatch);
                    break;
                }
            }
        }

        return subPatches;
    }


    public String getPatchID(PatchBundle patch) {
        // An empty sub patch list gives a null ID.
        if (patch.getSubPatches().size() > 0) {
            return patch.getSubPatches().get(0).getPatchID();
        } else {
            return null;
        }
    }


    @Override
    public String getPatchTool() {
        return PatchingTool.OPATCH.toString();
    }


    public boolean isPatchValid(Map map) throws PatchPackageException {
        // With assertions disabled an empty map is not rejected here.
        assert !map.isEmpty();
        String[] bundleXml = PatchUtils.getBundleXmlFromZipStreamMap(map);

        // Only validate if the bundle.xml was found in the zip.
        if (bundleXml != null && bundleXml.length == 2) {
            PatchBundlexml pbxml = null;

            // Verify whether the given bundle is indeed correct according to the patch.
            try {
                pbxml = new PatchBundlexml(bundleXml[1]);
            } catch (IOException e) {
                throw new PatchPackageException("Exception while reading the input stream.");
            } catch (BundleXmlException e) {
                throw new PatchPackageException("Exception occured while trying to read the bundle.xml", e);
            } catch (BundleValidationException e) {
                // Its okay to hit this exception, that would mean its not an older
                // bundle template.
                logger.log(Level.INFO, "Exception while making the OPatchGIBundleXML object. " +
                        "This might imply" +
                        "that the bundle.xml is of the new format corresponding to " +
                        "the EngineeredSystemPatch");
                return false;
            }
            // A non-empty patch order or a non-empty target map is enough to accept the bundle.
            if ((pbxml.getPatchesOrder() != null && !pbxml.getPatchesOrder().isEmpty()) || (pbxml.getPatchToTargetList() != null && !pbxml.getPatchToTargetList().isEmpty())) {
                return true;
            } else {
                logger.log(Level.FINE, "Couldn't get the list of patches and order of patches from the bundle.xml");

            }
        } else {
            logger.log(Level.FINE, "Bundle.xml was not found in the given patch zip file");
        }

        return false;
    }


    public PatchPackage generate(Map map) throws PatchPackageException {

        assert !map.isEmpty();
        String[] bundleXml = PatchUtils.getBundleXmlFromZipStreamMap(map);


        if (bundleXml != null && bundleXml.length == 2) {

            PatchBundle patch = new PatchBundle();
            String bundleLoc = bundleXml[0];

            // A bundle.xml not at the zip root means the zip has a top folder. TOP_DIR_NAME then
            // becomes the patch location, and later the patch ID. Otherwise no location is set
            // here.
            if (!bundleLoc.equals(BUNDLE_XML)) {
                patch.setPatchLocation((String) map.get("TOP_DIR_NAME"));
            }
            patch.setBundleXmlLoc(bundleXml[0]);
            patch.setBundleXml(bundleXml[1]);
            patch.setAutoXmls(PatchUtils.getAutoXmlsFromZipStreamMap(map));
            patch.setResourceBundle(PatchUtils.getMessagePropertyFromZipStreamMap(map));
            patch.setPatchTool(this.getPatchTool());
            patch.setSubPatches(instantiatePatches(patch
                    .getPatchLocation(), patch
                    .getBundleXml(), map));
            // For a rooted bundle.xml the ID comes from the first sub patch instead.
            if (!bundleLoc.equals(BUNDLE_XML)) {
                patch.setPatchID((String) map.get("TOP_DIR_NAME"));
            } else {
                patch.setPatchID(getPatchID(patch));
            }
            return patch;
        } else {
            logger.log(Level.FINE, "Bundle.xml was not found in the given patch zip file");
            // Unlike isPatchValid(Map), a missing bundle.xml is an error here.
            throw new PatchPackageException("Bundle.xml was not found in the given patch zip file");
        }
    }
}
