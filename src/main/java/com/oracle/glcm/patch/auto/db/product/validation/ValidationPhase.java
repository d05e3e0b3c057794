package com.oracle.glcm.patch.auto.db.product.validation;

/**
 * Purpose : Product Validation Phase
 *
*/
public enum ValidationPhase {
  /**
   * Selects which validator list invoke builds; an unhandled phase runs none.
   */
  BUILD_TOPOLOGY,
  PRODUCT_INITIALISATION,
  POST_TOPOLOGY
}
