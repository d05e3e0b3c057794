/*
 * Gives each database product kind a lowercase string that ProductType.getType results are
 * compared against, as in the product type classes and isGIPatchingRequested.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

/**
 * DB Product Types.
 */

public enum DBProductTypes {

    PRODUCT_TYPE_CRS("crs"),
    PRODUCT_TYPE_RAC("rac"),
    PRODUCT_TYPE_RAC_SHARED("rac-shared"),
    PRODUCT_TYPE_RAC_NONSHARED("rac-nonshared"),
    PRODUCT_TYPE_SIHA("siha"),
    PRODUCT_TYPE_SIDB("sidb");
    
  private String productType;
  
  DBProductTypes(String type) {
      this.productType = type;
  }
  
  public String getValue() {
      return this.productType;
  }

}
