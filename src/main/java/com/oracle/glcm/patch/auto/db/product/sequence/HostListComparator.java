/*
 * Orders hosts for patch sequencing. The host running this process goes first where allowed, and
 * hub-role hosts come before leaf (rim) and role-less hosts. When there are several hubs, the last
 * remaining hub is held back to end the sequence. Roles are read from the HAS target connected to
 * each host in the planner's ConfigGraph. The local host is found by comparing the short OS
 * hostname with each host's name.
 */
package com.oracle.glcm.patch.auto.db.product.sequence;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.common.IListComparator;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.common.Host;
import dbmodel.db_crs.HAS;

import java.util.ArrayList;
import java.util.List;

import oracle.dbsysmodel.driver.sdk.util.OsysUtility;

/**
 * This class is used to sort a host list
 */
public class HostListComparator implements IListComparator<Host> {
    @Override
    public List<Host> sequence(List<Host> hostList)
            throws OPatchAutoException {
        // A null or empty input skips all sorting and returns this empty list.
        List<Host> sortedHostList = new ArrayList<Host>();
        ConfigGraph configGraph = PatchPlanner.getInstance()
                .getConfigGraph();
        if (hostList != null && !hostList.isEmpty()) {
            List<Host> hubHostList = new ArrayList<Host>();
            List<Host> rimHostList = new ArrayList<Host>();
            List<Host> noRoleHostList = new ArrayList<Host>();
            String localHostName = extractHostName(OsysUtility.getHostname());
            Host localHost = null;
            for (int i = 0; i < hostList.size(); i++) {
                String nodeRole = getNodeRoleByHost(hostList.get(i), configGraph);
                // Only the first host whose name equals the short local name is taken as local. If
                // none matches, localHost stays null and no host is moved to the front.
                if (localHost == null && localHostName.equals(hostList.get(i).getHostName())) {
                    localHost = hostList.get(i);
                }
                if (nodeRole == null) {
                    noRoleHostList.add(hostList.get(i));
                } else {
                    // Any non-null role other than exactly "leaf" is treated as a hub.
                    if (getNodeRoleByHost(hostList.get(i), configGraph).equals("leaf")) {
                        rimHostList.add(hostList.get(i));
                    } else {
                        hubHostList.add(hostList.get(i));
                    }
                }
            }

            if (hubHostList != null && !hubHostList.isEmpty()) {
                int localHubNodeIndex = -1;
                // When hubs exist, the local host must be a hub or absent from the list. If it is
                // a leaf or role-less host instead, the call aborts with message 72036.
                if (hubHostList.contains(localHost)) {
                    localHubNodeIndex = hubHostList.indexOf(localHost);
                } else if (rimHostList.contains(localHost) || noRoleHostList.contains(localHost)) {
                    throw new OPatchAutoException(
                            OPatchAutoHelper
                                    .getPublishedMessage(
                                            Integer.toString(72036),
                                            new Object[] {}),
                            new Object[] {});
                }

                // For example, with hubs [A, L, C] and local host L, rims [R] and role-less hosts
                // [N], removing L leaves [A, C]. The result is L, A, R, N, C, so the last
                // remaining hub always closes the sequence.
                if (hubHostList.size() > 1) {
                    if (hubHostList.contains(localHost)) {
                        sortedHostList.add(localHost);
                        hubHostList.remove(localHubNodeIndex);
                    }
                    sortedHostList.addAll(hubHostList.subList(0,
                            hubHostList.size() - 1));
                    sortedHostList.addAll(rimHostList);
                    sortedHostList.addAll(noRoleHostList);
                    sortedHostList.add(hubHostList
                            .get(hubHostList.size() - 1));
                } else {
                    // With a single hub, that hub leads; by the check above it is either the local
                    // host or the local host is not in the list.
                    sortedHostList.add(hubHostList.get(0));
                    sortedHostList.addAll(rimHostList);
                    sortedHostList.addAll(noRoleHostList);
                }
            } else if (rimHostList != null && !rimHostList.isEmpty()) {
                // Without hubs, leaf hosts lead, with the local one moved to the front, and
                // role-less hosts follow.
                int localRimNodeIndex = -1;
                if (rimHostList.contains(localHost)) {
                    localRimNodeIndex = rimHostList.indexOf(localHost);
                    sortedHostList.add(localHost);
                    rimHostList.remove(localRimNodeIndex);
                }
                sortedHostList.addAll(rimHostList);
                sortedHostList.addAll(noRoleHostList);
            } else {
                if (noRoleHostList.contains(localHost)) {
                    sortedHostList.add(localHost);
                    // remove(Object) drops the first equal element, which is the local host just
                    // placed at the front.
                    noRoleHostList.remove(localHost);
                }
                sortedHostList.addAll(noRoleHostList);
            }
        }
        return sortedHostList;
    }

    private String getNodeRoleByHost(Host host, ConfigGraph configGraph) {
        List<HAS> hasList = configGraph.getConnectedTargets(host, HAS.class);
        // Only the first connected HAS is consulted. No HAS gives null, which classifies the host
        // as role-less.
        if (hasList != null && hasList.size() > 0) {
            return hasList.get(0).getNodeRole();
        }
        return null;
    }

    private String extractHostName(String nodeName) {
        String hostName = nodeName;

        // This keeps the text before the first dot, so "node1.abc" becomes "node1"; a name without
        // a dot is returned unchanged.
        if (nodeName.indexOf(".") != -1) {
            hostName = nodeName.substring(0, nodeName.indexOf("."));
        }

        return hostName;
    }
}
