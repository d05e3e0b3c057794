package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

/**
 * RAC shared (rac-shared) product type: a RAC database home shared by the nodes
 * (the rules of GIProductType, by type).
 */

public class RACSharedProductType extends GIProductType {

    private static final long serialVersionUID = 1L;

    @Override
    public String getType() {
        return DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue();
    }

}
