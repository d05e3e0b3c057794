/*
 * Stand-in for opatchauto's com.oracle.glcm.patch.auto.OPatchAutoOptionGroup: options that belong together. The
 * plug-in's groups are all mutually exclusive and optional: validate() fails (68024) when more than one of the options
 * was given.
 */
package com.oracle.glcm.patch.auto;

import java.util.ArrayList;
import java.util.List;

public class OPatchAutoOptionGroup {

  public enum Relationship {
    mutually_exclusive
  }

  private final OPatchAutoOption[] options;

  private OPatchAutoOptionGroup(OPatchAutoOption[] options) {
    this.options = options;
  }

  public static OPatchAutoOptionGroup getOPatchAutoOptionGroup(String key, Relationship relationship, boolean required,
      OPatchAutoOption... options) {
    return new OPatchAutoOptionGroup(options);
  }

  public void validate() throws OPatchAutoException {
    List<OPatchAutoOption> given = new ArrayList<OPatchAutoOption>();
    for (OPatchAutoOption option : options) {
      if (!option.isUsingDefault() && (!option.isSwitch() || option.isSwitchEnabled())) {
        given.add(option);
      }
    }
    if (given.size() > 1) {
      throw new OPatchAutoException("68024", given.get(0).getArg(), given.get(1).getArg());
    }
  }
}
