package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

/**
 * RAC (rac) product type: a RAC database home (the rules of GIProductType, by type).
 */

public class RACProductType extends GIProductType {

    private static final long serialVersionUID = 1L;

    @Override
    public String getType() {
        return DBProductTypes.PRODUCT_TYPE_RAC.getValue();
    }

}
