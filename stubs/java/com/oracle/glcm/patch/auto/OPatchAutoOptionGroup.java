/*
 * Stand-in for opatchauto's com.oracle.glcm.patch.auto.OPatchAutoOptionGroup: options that belong together. For a
 * mutually exclusive group validate() fails (68024) when more than one of them was given, and, for a required group,
 * (68005) when none was.
 */
package com.oracle.glcm.patch.auto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OPatchAutoOptionGroup {

  public enum Relationship {
    mutually_exclusive
  }

  private final String key;
  private final Relationship relationship;
  private final boolean required;
  private final List<OPatchAutoOption> options;

  private OPatchAutoOptionGroup(String key, Relationship relationship, boolean required, OPatchAutoOption... options) {
    this.key = key;
    this.relationship = relationship;
    this.required = required;
    this.options = new ArrayList<OPatchAutoOption>(Arrays.asList(options));
  }

  /** @param required one of the options must be given */
  public static OPatchAutoOptionGroup getOPatchAutoOptionGroup(String key, Relationship relationship, boolean required,
      OPatchAutoOption... options) {
    return new OPatchAutoOptionGroup(key, relationship, required, options);
  }

  public String getKey() {
    return key;
  }

  public Relationship getRelationship() {
    return relationship;
  }

  public List<OPatchAutoOption> getOptions() {
    return Collections.unmodifiableList(options);
  }

  public void validate() throws OPatchAutoException {
    List<OPatchAutoOption> given = new ArrayList<OPatchAutoOption>();
    for (OPatchAutoOption option : options) {
      if (option != null && !option.isUsingDefault() && (!option.isSwitch() || option.isSwitchEnabled())) {
        given.add(option);
      }
    }
    if (relationship == Relationship.mutually_exclusive && given.size() > 1) {
      throw new OPatchAutoException("68024", given.get(0).getArg(), given.get(1).getArg());
    }
    if (required && given.isEmpty()) {
      List<String> args = new ArrayList<String>();
      for (OPatchAutoOption option : options) {
        if (option != null) {
          args.add(option.getArg());
        }
      }
      throw new OPatchAutoException("68005", args);
    }
  }
}
