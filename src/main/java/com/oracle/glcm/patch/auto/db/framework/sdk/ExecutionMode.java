/*
 * Names the three execution modes a Command checks before producing steps.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk;

public enum ExecutionMode   {
    STANDALONE,
    EM,
    OPATCH
}
