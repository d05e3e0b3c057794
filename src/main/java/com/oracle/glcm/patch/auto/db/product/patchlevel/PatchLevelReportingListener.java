package com.oracle.glcm.patch.auto.db.product.patchlevel;

/**
 * Callback interface which is used to update the initial patch
 * level list after fetching from all hosts
 */
public interface PatchLevelReportingListener {

    /**
     * PatchLevelInfoManager treats any value other than SUCCESS as a failure.
     */
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    
    public void notifyResult(int resultID, String message, Object payload);
}
