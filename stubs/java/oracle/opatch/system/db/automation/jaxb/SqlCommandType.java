/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.SqlCommandType: where the SQL of a sql-command comes from (inline text, a script in the Oracle home or in its clone). */
package oracle.opatch.system.db.automation.jaxb;

public enum SqlCommandType {
  INLINE_SOURCE,
  SCRIPT_IN_ORACLE_HOME,
  SCRIPT_IN_CLONED_ORACLE_HOME;
}
