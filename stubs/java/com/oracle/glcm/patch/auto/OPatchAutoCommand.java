/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.OPatchAutoCommand: the commands of the opatchauto command line. */
package com.oracle.glcm.patch.auto;

public enum OPatchAutoCommand {
  apply, rollback, resume, lsphases, lsplans, action, version;

  public boolean isApply() {
    return this == apply;
  }

  public boolean isRollback() {
    return this == rollback;
  }

  public boolean isResumed() {
    return this == resume;
  }

  public boolean isAction() {
    return this == action;
  }

  public boolean isLsPhases() {
    return this == lsphases;
  }

  public boolean isLsPlans() {
    return this == lsplans;
  }

  /** The text of key opatchauto.command.<name>.description in the host's bundles. */
  public String getDescription() {
    return OPatchAutoHelper.getLocalizedString("opatchauto.command." + name() + ".description");
  }
}
