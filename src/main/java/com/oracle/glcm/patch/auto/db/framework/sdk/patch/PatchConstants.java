package com.oracle.glcm.patch.auto.db.framework.sdk.patch;

/**
 * Shared string constants. Most are lookup keys, so a key must keep the same value on the side
 * that stores it and the side that reads it.
 */
public class PatchConstants {

    /**
     * Map containing patch number(String) as key and patch (PatchImpl) object
     * as value
     */
    public static final String PATCHESMAP = "PATCHES";
    /**
     * Property for storing top directory name in composite
     */
    public static final String TOPDIRNAME = "TOP_DIR_NAME";
    /**
     * Reference to the composite Xml
     */
    public static final String COMPOSITE = "COMPOSITE_XML";
    /**
     * Reference to Bundle Xml
     */
    public static final String BUNDLE = "BUNDLE_XML";
    /**
     * Reference to PatchMdXml*
     */
    public static final String PATCHMD = "PATCHMD_XML";
    /**
     * List of references to OPatch Patch Automation XMLs
     */
    public static final String AUTOS = "AUTOMATION_XMLS";
    /**
     * Reference to the message properties
     */
    public static final String MESSAGE = "MESSAGE_PROPERTIES";
    public static final String ACTION="ACTION_XMLS";
    public static final String INVENTORY = "INVENTORY_XMLS";
    /**
     * This is the file name shown in PatchBundlexml's parse error messages.
     */
    public static final String BUNDLE_XML = "bundle.xml";
    
    public static final String APPLYAUTO = "APPLY_AUTOMATION_XMLS";
    public static final String ROLLBACKAUTO = "ROLLBACK_AUTOMATION_XMLS";
     
    /**
     * Patch Inventory stores the patch to target mapping
     */
    public static final String PATCH_INVENTORY = "PATCH_INVENTORY";
    
    /**
     * Constants declared for Automation XML element names
     */
    public static final String AUTOMATION_XML = "automation";

    /**
     * The resource bundle to be used for the messages
     */
    public static final String RESOURCE_BUNDLE = "messages.properties";
}
