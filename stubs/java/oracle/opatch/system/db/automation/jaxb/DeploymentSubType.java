/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.DeploymentSubType: rolling or non-rolling patching. */
package oracle.opatch.system.db.automation.jaxb;

public enum DeploymentSubType {
  ROLLING_UPGRADE,
  NON_ROLLING_UPGRADE;
}
