/*
 * Holds the string keys, command options, status values and file locations that the patching code
 * shares. Most values are names of properties or map entries, such as "Operation", "OracleHome"
 * and "logDir". Some are options written with a leading dash, and some are file names or absolute
 * paths. Because they are interface fields, they are implicitly static and final, and an
 * implementing class can use them unqualified.
 */
package com.oracle.glcm.patch.auto.db.framework;

public interface CommonPatchingConstants {

    public static final String
    INVPTRLOC = "invPtrLoc",
    NODE_NUMBER_PER_README = "NodeNumberPerReadme",
    MOVE_CONFIG_TO_OH = "MoveConfigToOH";

    public static final String
    RAC_PATCHES = "RACPatches",
    GI_PATCHES = "GIPatches",
    GI_PATCH_LOCATIONS = "GIPatchLocations",
    RAC_PATCH_LOCATIONS = "RACPatchLocations";

    public static final String CLONE_ACTION_TAG = "clone_action";

    public static final String
        OPERATION = "Operation";

    /**
     * APPLY has no dash but ROLLBACK and CUSTOM_LOG_DIR do, so these values are not all formatted
     * the same way and cannot be swapped for one another.
     */
    public static final String
    APPLY = "apply",
    ROLLBACK = "-rollback",
    ORACLEHOME = "OracleHome",
    OPLAN_VERSION = "OPlanVersion",
    AUTO_DEPLOYMENT_SUB_TYPE = "autoDeploymentSubType",
    RUNTIME_DEPLOYMENT_SUB_TYPE = "runtimeDeploymentSubType",
    LOG_DIR = "logDir",
    OPATCH_PATCH_CLASS = "oracle.opatch.opatchsdk.OPatchPatch",
    RUN_ON_LAST_NODE_TAG = "run_on_last_node",
    DO_NOT_SKIP_TAG = "do_not_skip",
    SKIP_CONFIG_VALIDATION = "SkipConfigValidation";

    public static final String INTG_FACTORY_CLASS = "IntgFactoryClass";
    public static final String PATCH_IDS = "patchIDs";
    /**
     * HOME_PATCHED and HOME_PATCHING_SKIPPED are the two status words recorded for a home, so code
     * that compares against them must use exactly these strings.
     */
    public static final String HOME_PATCHED = "patched";
    public static final String HOME_PATCHING_SKIPPED = "skipped";
    public static final String CUSTOM_LOG_DIR = "-customLogDir";
    public static final String CUSTOM_LOG_PATH = "customLogPath";
    public static final String ORAINST_LOC = "oraInst.loc";
    public static final String BUNDLE_PATCH_LOC = "BundlePatchLocation";
    public static final String CONFIG_OCM = "ConfigureOCM";
    public static final String EXECUTION_MODE = "ExecutionMode";
    public static final String OCM_FILE_PATH = "OCMFilePath";
    /**
     * "n/a" is the text value used when a field has no applicable value.
     */
    public static final String NOT_APPLICABLE = "n/a";
    /**
     * There are two fixed olr.loc paths: one named for Linux and one named as the default.
     */
    public static final String OLR_LOC_LINUX = "/etc/oracle/olr.loc";
    public static final String OLR_LOC_DEFAULT = "/var/opt/oracle/olr.loc";
    public static final String OCM_FILE = "ocm.rsp";
}
