/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.ApplySqlAction: an
   action that runs SQL in a database, connected as connect-as (<apply-sql-action>). */
package oracle.opatch.system.db.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

public class ApplySqlAction extends ActionType {

  protected String connectAs;

  protected List<SqlCommand> sqlCommand;

  public String getConnectAs() {
    return connectAs;
  }

  public void setConnectAs(String connectAs) {
    this.connectAs = connectAs;
  }

  public List<SqlCommand> getSqlCommand() {
    if (sqlCommand == null) {
      sqlCommand = new ArrayList<SqlCommand>();
    }
    return sqlCommand;
  }
}
