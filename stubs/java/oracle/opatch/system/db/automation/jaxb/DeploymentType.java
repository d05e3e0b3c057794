/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.DeploymentType: patching in the home itself or in a clone of it. */
package oracle.opatch.system.db.automation.jaxb;

public enum DeploymentType {
  IN_PLACE,
  OUT_OF_PLACE;
}
