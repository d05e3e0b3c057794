/*
 * Registers a prerequisite action for the init goal that accepts both RAC and CRS product types.
 * Step generation is inherited unchanged from PrereqAction, so this class adds only the goal
 * passed to the parent and the product-type filter.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.glcm.patch.auto.db.integration.controller.action.PrereqAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;

import java.util.HashSet;
import java.util.Set;

/**
 * GIRACPreReqAction
 *
 */
public class GIRACPrereqAction extends PrereqAction {
    /**
     * Empty Constructor
     */
    public GIRACPrereqAction (){
        super( InitPhase.Goal.init );
    }

    /**
     * Overrides  PluginProvider method.
     *
     * @return Set of supported ProductTypes
     */
    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        // The set holds exactly two values, RAC and CRS, so either product type matches this
        // action.
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        return targetList;
    }
}
