/*
 * Gathers the targets and the host for one database operation. The target list is created on the
 * first add. The getter hands out a copy, so callers cannot change the stored list through it.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;

import java.util.ArrayList;
import java.util.List;

public class DBBaseTargetModel {
    private List<AbstractBaseTarget> abstractTargetList;
    private Host hostModel;

    public void addAbstractBaseTarget(AbstractBaseTarget target) {
        if(abstractTargetList == null)
            abstractTargetList = new ArrayList<>();
        abstractTargetList.add(target);
    }

    public void setTargetHost(Host host) {
        hostModel = host;
    }

    public List<AbstractBaseTarget> getAbstractBaseTargetList() {
        ArrayList<AbstractBaseTarget> targetList = new ArrayList<>();
        if (abstractTargetList != null) {
            targetList.addAll(abstractTargetList);
        }
        return targetList;
    }

    public Host getTargetHost() {
        return hostModel;
    }

    /**
     * True only when at least one target was added and a host was set.
     */
    public boolean isValid() {
        boolean isValid = true;
        if (abstractTargetList == null || abstractTargetList.isEmpty() || hostModel == null)
            isValid = false;
        return isValid;
    }
}
