package com.oracle.glcm.patch.auto.db.product.engine;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.engine.ContextPopulator;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.BaseSWComponent;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Command contexts for the targets of a cluster or a HAS: a RAC database (the homes and hosts of all
 * its instances), a RAC instance, a single-instance database, a HAS (the home and host it runs from)
 * and a cluster (the Grid homes and the nodes). The hosts are in graph order with the given host, if
 * it is one of them, first; the homes follow the same order. Other targets go to the base class.
 */
public class CRSContextPopulator extends ContextPopulator {

  @Override
  public CommandContext populateContext(final ConfigGraph g, final AbstractBaseTarget target, final Host host) {
    List<BaseSWComponent> components = new ArrayList<BaseSWComponent>();
    if (target instanceof RACDatabase) {
      List<RACDBInstance> instances = ((RACDatabase) target).getDbInstances();
      if (instances != null) {
        components.addAll(instances);
      }
    } else if (target instanceof CRSCluster) {
      List<HAS> daemons = ((CRSCluster) target).getHAS();
      if (daemons != null) {
        components.addAll(daemons);
      }
    } else if (target instanceof RACDBInstance || target instanceof SIDatabase || target instanceof HAS) {
      components.add((BaseSWComponent) target);
    }

    List<Host> hosts = new ArrayList<Host>();
    for (BaseSWComponent component : components) {
      if (component.getHost() != null && component.getRuns_from() != null && !hosts.contains(component.getHost())) {
        hosts.add(component.getHost());
      }
    }
    if (hosts.isEmpty()) {
      return super.populateContext(g, target, host);
    }
    Collections.sort(hosts, g.getComparator());
    if (host != null && hosts.remove(host)) {
      hosts.add(0, host);
    }

    List<OracleHome> homes = new ArrayList<OracleHome>();
    for (Host h : hosts) {
      for (BaseSWComponent component : components) {
        OracleHome home = component.getRuns_from();
        if (h == component.getHost() && home != null && !homes.contains(home)) {
          homes.add(home);
        }
      }
    }

    CommandContext context = new CommandContext();
    context.setPrimaryTarget(target);
    context.putTargets(homes);
    context.putTargets(hosts);
    if (target instanceof RACDBInstance && ((RACDBInstance) target).getDbRAC() != null) {
      context.putTarget(((RACDBInstance) target).getDbRAC());
    }
    return context;
  }
}
