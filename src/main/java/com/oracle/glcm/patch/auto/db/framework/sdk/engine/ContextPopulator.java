/*
 * Builds the CommandContext a command runs with. A home target gets its hosts narrowed to one, and
 * any other target gets its connected home and host. fixCloneContext swaps the homes in an
 * existing context for clones from the PatchPlanner singleton's MakeCloneHome, whose cache returns
 * the same clones for a home on repeated calls.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.engine;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanInternalException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class ContextPopulator
{
  static Logger           logger = Logger.getLogger(ContextPopulator.class.getName());

  public void fixCloneContext(final CommandContext context)
  {
    // check and adjust for cloning command context
    List<OracleHome> origs = context.getTargets(OracleHome.class);
    List<OracleHome> clones = new ArrayList<OracleHome>();
    for (OracleHome orig : origs)
    {
      List<OracleHome> clonehomes = PatchPlanner.getInstance().getMakeCloneHome().getHomeClone(orig);
      for (OracleHome clone : clonehomes)
      {
        clones.add(clone);
      }
    }
    if (context.getPrimaryTarget() instanceof OracleHome)
    {
      // getHomeClone always builds a fresh list holding exactly one clone, so index 0 exists.
      context.setPrimaryTarget(PatchPlanner.getInstance().getMakeCloneHome()
          .getHomeClone((OracleHome) context.getPrimaryTarget()).get(0));
    }
    context.putTargets(clones);
  }

  protected OracleHome getRunsFromHome(final ConfigGraph g, final AbstractBaseTarget v)
  {
    // Returns the first connected home in iteration order, or logs and returns null when there is
    // none.
    for (OracleHome oh : g.getConnectedTargets(v, OracleHome.class))
    {
      return oh;
    }
    logger.info("Could not find connected oracle home target for target " + v.getDisplayName());
    return null;
  }


  /**
   * A host target is its own host; otherwise the first connected host is used, and a target with
   * none aborts with PatchPlanInternalException.
   */
  protected Host getHost(final ConfigGraph g, final AbstractBaseTarget v)
  {
    if (v instanceof Host)
    {
      return (Host) v;
    }

    for (Host host : g.getConnectedTargets(v, Host.class))
    {
      return host;
    }

    throw new PatchPlanInternalException("Couldn't find host for " + v);
  }

  protected CommandContext populateContextForOH(final ConfigGraph g, final OracleHome oh,
      final Host host)
  {
    List<Host> hosts = new ArrayList<Host>(oh.getHosts());
    Collections.sort(hosts, g.getComparator());
    CommandContext context = new CommandContext();
    context.setPrimaryTarget(oh);

    // If the home is on multiple hosts, we only want to run on one
    // Pick the one on localhost or preferred host
    if (hosts.size() > 1)
    {
      // The local host is the default. It is replaced by the given host only when a host with the
      // same name is among the home's hosts, so a preferred host the home does not run on is
      // ignored.
      Host hostToAdd = g.getLocalHost();

      for (Host tempHost : hosts)
      {
        if (host != null && host.getName().equals(tempHost.getName()))
        {
          hostToAdd = host;
          break;
        }
      }

      hosts.clear();
      hosts.add(hostToAdd);
    }
    context.putTargets(hosts);
    return context;
  }

  protected CommandContext getGenericContext(final ConfigGraph g, final AbstractBaseTarget t)
  {
    CommandContext context = new CommandContext();
    // A target with no connected home gets only its host; the second lookup runs only when the
    // first found a home.
    if (getRunsFromHome(g, t) != null)
      context.putTarget(getRunsFromHome(g, t));
    context.putTarget(getHost(g, t));
    
    context.setPrimaryTarget(t);
    return context;
  }

  public CommandContext populateContext(final ConfigGraph g,
      final AbstractBaseTarget target, final Host host)
  {
    // The host argument matters only for homes; other targets resolve their host from the graph.
    if (target instanceof OracleHome)
    {
      return populateContextForOH(g, (OracleHome) target, host);

    } else
    { // for default or other targets(host)
      return getGenericContext(g, target);
    }

  }

}
