/*
 * Maps each sharding product type constant to the string that the product type classes return from
 * getType and match homes by.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard;

public enum ShardDBProductTypes {
  PRODUCT_TYPE_PRIMARY("primary"),
  PRODUCT_TYPE_STANDBY("standby"),
  PRODUCT_TYPE_CRS_SDB("crs-sdb"),
  PRODUCT_TYPE_SIHA_SDB("siha-sdb"),
  PRODUCT_TYPE_OGG_DATABASE("ogg-database"),
  PRODUCT_TYPE_DATABASE("database");

  private String productType;

  ShardDBProductTypes(String type)
  {
    productType = type;
  }

  public String getValue()
  {
    return productType;
  }
}
