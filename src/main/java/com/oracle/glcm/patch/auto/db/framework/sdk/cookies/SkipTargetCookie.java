/*
 * Marks a target for skipping, limited to either phase types or action tags depending on the
 * constructor; the other list stays null, and an empty or null argument becomes an empty list.
 * skip always returns true.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cookies;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.PhaseType;

public class SkipTargetCookie
{
  List<PhaseType>  applicablePhaseTypes;
  List<String>     applicableActionTag;
  
  public SkipTargetCookie(PhaseType... applicablePhaseTypes)
  {
    if (applicablePhaseTypes == null || applicablePhaseTypes.length == 0)
      this.applicablePhaseTypes = Collections.emptyList();
    else this.applicablePhaseTypes = Arrays.asList(applicablePhaseTypes);
  }
  
  public SkipTargetCookie(List<String> applicableActionTag)
  {
    if (applicableActionTag == null || applicableActionTag.isEmpty())
      this.applicableActionTag = Collections.emptyList();
    else this.applicableActionTag = applicableActionTag;
  }
  
  public boolean skip()
  {
    return true;
  }
  
  public List<PhaseType> getApplicablePhaseTypes()
  {
    return applicablePhaseTypes;
  }
  
  public List<String> getApplicableActionTag()
  {
    return applicableActionTag;
  }
}
