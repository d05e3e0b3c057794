/*
 * Orders hosts so that the one whose host name equals the local machine name, with any domain
 * suffix cut off, sorts first, and the others follow in natural order of their host names.
 */
package com.oracle.glcm.patch.auto.db.product.driver;

import dbmodel.common.Host;

import java.util.Comparator;

import oracle.dbsysmodel.driver.sdk.util.OsysUtility;

public class CRSHostComparator implements Comparator<Host> {
    @Override
    public int compare(Host h1, Host h2) {

        String localName = extractHostName(OsysUtility.getHostname());
        if (h1.getHostName().equals(localName))
            return -1;
        if (h2.getHostName().equals(localName))
            return 1;
        return h1.getHostName().compareTo(h2.getHostName());
    }

    /**
     * Keeps the text before the first dot, so "rac1.dom" gives "rac1"; a name without a dot comes
     * back unchanged.
     */
    private String extractHostName(String nodeName) {
        String hostName = nodeName;
        if (nodeName.indexOf(".") != -1) {
            hostName = nodeName.substring(0, nodeName.indexOf("."));
        }
        return hostName;
    }
}
