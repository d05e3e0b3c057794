/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.Strategy: how a step is carried out (by the tool, or by hand from the generated readme). */
package oracle.opatch.system.db.automation.jaxb;

public enum Strategy {
  DCLI,
  MANUAL;
}
