/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.PhaseType: the phase of an automation a step belongs to. */
package oracle.opatch.system.db.automation.jaxb;

public enum PhaseType {
  PRE_REQ,
  APPLY,
  POST_APPLY,
  ROLLBACK,
  POST_ROLLBACK,
  MIGRATE,
  POST_MIGRATE,
  SWITCHBACK,
  POST_SWITCHBACK;
}
