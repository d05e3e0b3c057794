package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

/**
 * RAC non-shared (rac-nonshared) product type: a RAC database home local to each node
 * (the rules of GIProductType, by type).
 */

public class RACNonSharedProductType extends GIProductType {

    private static final long serialVersionUID = 1L;

    @Override
    public String getType() {
        return DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue();
    }

}
