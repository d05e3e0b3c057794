/*
 * Splits patch targets into ordered increment containers for a host-by-host non-rolling plan.
 * Instances come only from the nested enum's factory method, because the constructor is private.
 * The split is three-way when the primary patch version counts as version twelve and a CRS target
 * is present. Targets are then grouped by the host of the first target, the host of the last
 * target and all other hosts, and emitted in the order first, others, last. Otherwise all targets
 * go into one container. LinkedHashSet keeps both target order and container order as iteration
 * produced them.
 */
package com.oracle.glcm.patch.auto.db.integration.model.plan;

import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementContainer;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementContainerImpl;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementSetCreator;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementType;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Host;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class DBPatchPlanIncrementSetCreatorImpl implements PatchPlanIncrementSetCreator
{
  private PatchPlanIncrementType _incrementType;
  
  /**
   * Each constant hands out a new creator bound to itself, so the creator's behaviour follows from
   * which constant produced it.
   */
  static public enum DBPatchPlanIncrementType implements PatchPlanIncrementType {
    
    host_nonrolling;

    @Override
    public PatchPlanIncrementSetCreator getPatchPlanIncrementSetCreator()
    {
      return new DBPatchPlanIncrementSetCreatorImpl(this);
    }
  }
  
  private DBPatchPlanIncrementSetCreatorImpl(PatchPlanIncrementType incrementType)
  {
    _incrementType = incrementType;
  }

  public Set<PatchPlanIncrementContainer> getContainers(Set<PatchTarget> patchTargets)
  {
    Set<PatchPlanIncrementContainer> containers = new LinkedHashSet<PatchPlanIncrementContainer>();
    
    // Any increment type other than host_nonrolling skips both branches and returns an empty set.
    if (_incrementType == DBPatchPlanIncrementType.host_nonrolling)
    { 
      String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
      boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleve(primarypatchVersion);
      // The three-way split applies only with a version-twelve primary patch and at least one CRS
      // target among those given.
      if (isTwelveVersion && isGINeedsToBePatched(patchTargets)) {
        LinkedHashSet<PatchTarget> firstHostPatchTargets = new LinkedHashSet<PatchTarget>();
        LinkedHashSet<PatchTarget> lastHostPatchTargets = new LinkedHashSet<PatchTarget>();
        LinkedHashSet<PatchTarget> otherHostPatchTargets = new LinkedHashSet<PatchTarget>();

        // first and last hosts get their own increments; the rest are patched in between
        Host firstHost = null;
        Host lastHost = null;
        // firstHost is the host of the first target iterated. lastHost is the host of the final
        // target and is set only when there are at least two targets. With a single target it
        // stays null, and equals never matches it.
        if (patchTargets != null && patchTargets.size() > 0) {
          Iterator<PatchTarget> patchTargetList = patchTargets.iterator();
          while (patchTargetList.hasNext()) {
            PatchTarget target = patchTargetList.next();
            if (firstHost == null) {
              firstHost = target.getHost();
            } else {
              if (!patchTargetList.hasNext()) {
                lastHost = target.getHost();
              }
            }
          }
        }

        for (PatchTarget patchTarget : patchTargets)
        {
          Host host = patchTarget.getHost();
     
          // firstHost is tested before lastHost, so when the first and last targets share a host,
          // every target on that host goes to the first group. Example: targets A@h1, B@h2, C@h3,
          // D@h2 give firstHost h1 and lastHost h2. The groups are {A}, {B, D} and {C}, and the
          // containers come out as {A}, {C}, {B, D}.
          if (host.equals(firstHost)) {
            firstHostPatchTargets.add(patchTarget);
          } else if (host.equals(lastHost)) {
            lastHostPatchTargets.add(patchTarget);
          } else {
            otherHostPatchTargets.add(patchTarget);
          }
        }

        // Empty groups are skipped, so a single target or a single host yields just one container.
        if (firstHostPatchTargets.size() > 0) {
          containers.add(new PatchPlanIncrementContainerImpl(firstHostPatchTargets));
        }

        if (otherHostPatchTargets.size() > 0) {
          containers.add(new PatchPlanIncrementContainerImpl(otherHostPatchTargets));
        }

        if (lastHostPatchTargets.size() > 0) {
          containers.add(new PatchPlanIncrementContainerImpl(lastHostPatchTargets));
        }
      } else {
        // Fallback: every target goes into one container, or no container at all when the set is
        // empty.
        LinkedHashSet<PatchTarget> otherHostPatchTargets = new LinkedHashSet<PatchTarget>();
        for (PatchTarget patchTarget : patchTargets)
        {
          otherHostPatchTargets.add(patchTarget);
        }
        if (otherHostPatchTargets.size() > 0) {
          containers.add(new PatchPlanIncrementContainerImpl(otherHostPatchTargets));
        }
      }
    }

    return containers;
  }
  
  /**
   * Returns true as soon as one target's type equals the CRS product type value; an empty set
   * gives false.
   */
  private boolean isGINeedsToBePatched(Set<PatchTarget> patchTargets)
  {
    boolean isGITarget = false;
    for (PatchTarget target : patchTargets) {
      if (target.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
        isGITarget = true;
        break;
      }
    }
    return isGITarget;
  }

}
