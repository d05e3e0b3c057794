/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.SqlCommandType: where the SQL of a sql-command comes from (inline text, a script in the Oracle home or in its clone). */
package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "sql-command-type")
@XmlEnum
public enum SqlCommandType {
  @XmlEnumValue("inline-source") INLINE_SOURCE,
  @XmlEnumValue("script-in-oracle-home") SCRIPT_IN_ORACLE_HOME,
  @XmlEnumValue("script-in-cloned-oracle-home") SCRIPT_IN_CLONED_ORACLE_HOME;
}
