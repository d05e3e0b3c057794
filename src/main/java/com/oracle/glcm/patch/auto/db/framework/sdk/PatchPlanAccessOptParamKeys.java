/*
 * Declares two constants used as keys for optional plan-access parameters.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk;

public enum PatchPlanAccessOptParamKeys {

    opatchCustomLogDir,
    rootCrsPlTempLoc
}
