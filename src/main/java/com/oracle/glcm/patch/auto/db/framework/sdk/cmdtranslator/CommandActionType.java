/*
 * Enumerates command kinds, from config comparison and copying to OPatch operations and shell
 * steps.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator;

public enum CommandActionType {
       ConfigCompare,
       ConfigureOCM,
       CopyHome,
       CopyPatch,
       version,
       prereq,
       lsinventory,
       apply,
       rollback,
       shell,
       lsinventorygrepforpatches,
       CheckSystemSpace;
}
