/*
 * Names the database command actions known to the command translator.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator;

/**
 * Constant names mix case and are matched exactly by valueOf and returned as written by name(), so
 * valueOf("stop") resolves while valueOf("Stop") throws; renaming a constant changes its string
 * form.
 */
public enum DBCommandActionType {
    savePDBState, stop, stopOnAllHost, start, startOnAllHost,
    discardPDBState, startPDB, upgradePDB, PrePostScript,
    RelinkBinary, RelinkBinaryRacOn, switchgi, unlockoh,
    StartDbConsole, StopDbConsole, rootcrs, rootcrsswitchback,
    SqlPatch, SqlPatchApply, SqlPatchRollback, SqlPatchSwitchback, SqlPatchRestore, SqlPatchDisableCluster, SqlPatchStartupUpgradeMode, SqlPatchEnableCluster,
    StopCRS, StopHAS, StopLogShipping, StartLogShipping, StopRedoApply, StartRedoApply,
    relocateout, relocateback, racDBshell, racOneDBshell, preRACPatchApplyshell, postRACPatchApplyshell,
    preRACPatchRollbackshell, postRACPatchRollbackshell, PatchRACDBHome, PatchOnlyRACDBHome, StopAndStartRacOneDBshell,
    SPFilePreReqForUpgradeMode, RollbackRACDBHome, RollbackOnlyRACDBHome,
    CopyDBHome, Streams, StopSIDBOnly, StartSIDBOnly
}
