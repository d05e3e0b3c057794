package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import com.oracle.glcm.patch.auto.db.integration.controller.action.PrereqAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;

import java.util.HashSet;
import java.util.Set;

/**
 * Prereq operation on a SiHA
 */
public class SIHAPrereqAction extends PrereqAction {


    /**
     * Default constructor
     */
    public SIHAPrereqAction() {
        // Init Goal
        super(InitPhase.Goal.init);
    }

    /**
     * Get set of target types support by this action.
     * @return content target List
     */
    @Override
    public Set<String> getSupportedProductTypes() {
        // SIHA target
        HashSet<String> targetList = new HashSet<String>();
        // Only the SIHA product type is returned, so this prereq action is matched to SIHA targets
        // alone. A new set is built on every call.
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        return targetList;
    }
}
