package com.oracle.glcm.patch.auto.db.framework.sdk.patch;

import dbmodel.common.EMtargetTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbsysmodel.patchsdk.PatchPackageException;

public class ApplicabilityTarget {
	public String getDefaultApplicableTarget(){
		return EMtargetTypes.sample_app.toString();
	};
	
	/**
	 * 
	 * @param applicableTargets
	 * 				patch applicable targets from patch md
	 * @return List of applicable targets
	 * @throws PatchPackageException if a target type is not recognized
	 */
	public List<String> makeOPlanRecognizedApplicableTargetsList(final List<String> applicableTargets) throws PatchPackageException {
		List<String> targets;
		// Null or empty input yields an immutable empty list. Otherwise the output keeps the input
		// order, one entry per input.
		if (null != applicableTargets && applicableTargets.size() > 0) {
			targets = new ArrayList<String>(applicableTargets.size());
			for (String target : applicableTargets) {
				try {
					targets.add(valueof(target));
				} catch (IllegalArgumentException e) {
					// Only IllegalArgumentException is converted. A null entry raises
					// NullPointerException from Enum.valueOf instead.
					throw new PatchPackageException(
							"Applicable target " + target + " is not recognized by oplan");
				}
			}
		} else {
			targets = Collections.emptyList();
		}
		return targets;
	}

	/**
	 * @param targetType name of an {@link EMtargetTypes} constant
	 * @return string form of the matching target type
	 */
	public String valueof(String targetType) {
		// The name must match an EMtargetTypes constant exactly, including case.
		return EMtargetTypes.valueOf(EMtargetTypes.class,targetType).toString();
	}

}
