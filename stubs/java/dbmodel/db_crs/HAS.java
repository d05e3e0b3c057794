/* Stand-in for Oracle's system model class dbmodel.db_crs.HAS: the High Availability Services stack on one node (Clusterware node or Oracle Restart). */
package dbmodel.db_crs;

import dbmodel.common.BaseSWComponent;
import java.util.List;

public class HAS extends BaseSWComponent {

  public CRSCluster getCluster() {
    return get("cluster");
  }

  public void setCluster(CRSCluster cluster) {
    set("cluster", cluster);
  }

  public List<DBInstance> getDBInstance() {
    return get("DBInstance");
  }

  public void setDBInstance(List<? extends DBInstance> value) {
    set("DBInstance", value);
  }

  public List<ASMInstance> getInstanceASM() {
    return get("instanceASM");
  }

  public void setInstanceASM(List<ASMInstance> instanceASM) {
    set("instanceASM", instanceASM);
  }

  public List<OracleListener> getListeners() {
    return get("listeners");
  }

  public List<ACFS> getACFS() {
    return get("ACFS");
  }

  public String getNodeName() {
    return get("nodeName");
  }

  public void setNodeName(String nodeName) {
    set("nodeName", nodeName);
  }

  public String getNodeRole() {
    return get("nodeRole");
  }

  public void setNodeRole(String nodeRole) {
    set("nodeRole", nodeRole);
  }
}
