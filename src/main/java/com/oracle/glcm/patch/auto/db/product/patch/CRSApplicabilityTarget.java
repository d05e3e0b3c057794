/*
 * Converts target type names to the four names the planner recognizes (rac, crs, sidb, siha),
 * taking either those names directly or EMtargetTypes names through a fixed lookup table.
 * makeOPlanRecognizedApplicableTargetsList converts a whole list with that fallback, while valueof
 * converts one name and accepts only the recognized names.
 */
package com.oracle.glcm.patch.auto.db.product.patch;

import com.oracle.glcm.patch.auto.db.framework.sdk.patch.ApplicabilityTarget;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanInternalException;

import dbmodel.common.EMtargetTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbsysmodel.patchsdk.PatchPackageException;

public class CRSApplicabilityTarget extends ApplicabilityTarget
{

    public enum OPlanRecognizedCRSApplicabilityTarget
    {
        rac, crs, sidb, siha;
    }

    /**
     * Used only as a fallback when a name is not itself one of the recognized targets.
     */
    private Map<EMtargetTypes, OPlanRecognizedCRSApplicabilityTarget> targetTypeMap = new HashMap<EMtargetTypes, OPlanRecognizedCRSApplicabilityTarget>();

    public CRSApplicabilityTarget()
    {
        targetTypeMap.put(EMtargetTypes.rac_database, OPlanRecognizedCRSApplicabilityTarget.rac);
        targetTypeMap.put(EMtargetTypes.cluster, OPlanRecognizedCRSApplicabilityTarget.crs);
        targetTypeMap.put(EMtargetTypes.oracle_database, OPlanRecognizedCRSApplicabilityTarget.sidb);
        targetTypeMap.put(EMtargetTypes.has, OPlanRecognizedCRSApplicabilityTarget.siha);
    }

    @Override
    public String getDefaultApplicableTarget() 
    {
        // "rac" is also the name BundlePatchObject uses to select database patches.
        return OPlanRecognizedCRSApplicabilityTarget.rac.toString();
    }
    
    @Override
    public List<String> makeOPlanRecognizedApplicableTargetsList(List<String> applicableTargets) throws PatchPackageException
    {
      // Null or empty input yields an immutable empty list; any other input yields a new mutable
      // list.
      if (applicableTargets != null && applicableTargets.size() > 0) 
      {
        List<String> targets = new ArrayList<String>(applicableTargets.size());
        for (String target :applicableTargets) 
        {
          try 
          {
            // Direct match first, so "crs" stays "crs"; enum valueOf is case-sensitive, so "CRS"
            // falls through to the table.
            targets.add(OPlanRecognizedCRSApplicabilityTarget.valueOf(OPlanRecognizedCRSApplicabilityTarget.class, target).toString());
          }
          catch (IllegalArgumentException e){
            // "cluster" is not a recognized name, so it is read as an EMtargetTypes constant and
            // becomes "crs". A name in neither enum makes EMtargetTypes.valueOf throw
            // IllegalArgumentException out of this catch block to the caller; a known
            // EMtargetTypes value absent from the table is dropped.
            if(targetTypeMap.containsKey(EMtargetTypes.valueOf(EMtargetTypes.class, target)))
            {
              targets.add(targetTypeMap.get(EMtargetTypes.valueOf(EMtargetTypes.class, target)).toString());
            }
          }
        }
        return targets;
      }
      return Collections.emptyList();
    }

    @Override
    public String valueof(String targetType)
    {
      try {
        // No table fallback here: "cluster" ends in PatchPlanInternalException.
        return OPlanRecognizedCRSApplicabilityTarget.valueOf(OPlanRecognizedCRSApplicabilityTarget.class, targetType).toString();
      } catch (IllegalArgumentException e){
        throw new PatchPlanInternalException("the target type "+targetType+" is not recognized by oplan");
      }
    }
}
