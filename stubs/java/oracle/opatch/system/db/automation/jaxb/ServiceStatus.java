/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.ServiceStatus: state of the services during a phase or action. */
package oracle.opatch.system.db.automation.jaxb;

public enum ServiceStatus {
  UP,
  DOWN,
  LIMITED;
}
