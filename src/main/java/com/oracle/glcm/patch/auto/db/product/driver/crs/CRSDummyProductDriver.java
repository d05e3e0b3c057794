/*
 * Chooses the system instance's top target, preferring the first CRSCluster, then the first HAS,
 * and otherwise null, and supplies a comparator that sorts the local host first.
 */
package com.oracle.glcm.patch.auto.db.product.driver.crs;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.HAS;

import java.util.Comparator;
import java.util.List;

import oracle.dbsysmodel.driver.sdk.productdriver.DummyProductDriver;
import oracle.dbsysmodel.driver.sdk.util.OsysUtility;

public class CRSDummyProductDriver extends DummyProductDriver {

    /**
     * Puts the host whose name equals OsysUtility.getHostname first and orders the rest by host
     * name. The local name is compared as returned, with no domain suffix removed.
     */
    static public class HostComparator implements Comparator<Host> {
        @Override
        public int compare(Host h1, Host h2) {

            String localName = OsysUtility.getHostname();
            if (h1.getHostName().equals(localName))
                return -1;
            if (h2.getHostName().equals(localName))
                return 1;
            return h1.getHostName().compareTo(h2.getHostName());
        }
    }


    /**
     * Only the first target of each type is used; an instance with one HAS and no CRSCluster gets
     * that HAS as its top.
     */
    public void setTop(SystemInstance sinst) {
        List<? extends AbstractBaseTarget> crsList = sinst.getTargetsOfType(CRSCluster.class);
        if (crsList != null && !crsList.isEmpty()) {
            sinst.setTop((CRSCluster) crsList.get(0));
        } else {
            List<? extends AbstractBaseTarget> hasList = sinst.getTargetsOfType(HAS.class);
            if (hasList != null && !hasList.isEmpty()) {
                sinst.setTop((HAS) hasList.get(0));
            } else {
                sinst.setTop(null);
            }
        }
    }
}
