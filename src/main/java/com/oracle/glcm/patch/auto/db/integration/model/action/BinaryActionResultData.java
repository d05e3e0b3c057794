/*
 * Carries two lists out of a binary patch action: OPatch patch info objects, and the successful
 * patches as strings. It declares a serialVersionUID for serialization. The setters store the
 * given list references directly, and each getter returns null until its setter has been called.
 */
package com.oracle.glcm.patch.auto.db.integration.model.action;

import com.oracle.glcm.patch.auto.action.PatchActionResultData;

import java.util.ArrayList;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class BinaryActionResultData implements PatchActionResultData {

    private static final long serialVersionUID = 1L;
    private ArrayList<OPatchPatchInfo> _patchInfoList;
    /**
     * Backs getSuccessfulPatchList and setSuccessfulPatchList.
     */
    private ArrayList<String> _patchLocList;

    /**
     * @param patchInfoList
     */
    public void setPatchInfoList(ArrayList<OPatchPatchInfo> patchInfoList) {
        _patchInfoList = patchInfoList;
    }

    /**
     * @return patchInfoList
     */
    public ArrayList<OPatchPatchInfo> getPatchInfoList() {
        return _patchInfoList;
    }

    /**
     * @param patchList
     */
    public void setSuccessfulPatchList(ArrayList<String> patchList) {
        _patchLocList = patchList;
    }

    /**
     * @return successful patch list
     */
    public ArrayList<String> getSuccessfulPatchList() {
        return _patchLocList;
    }
}
