/* Stand-in for Oracle's system model class dbmodel.db_crs.CRSCluster: an Oracle Clusterware cluster (the root target of a GI topology). */
package dbmodel.db_crs;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import java.util.List;

public class CRSCluster extends AbstractBaseTarget {

  public String getClusterName() {
    return get("clusterName");
  }

  public void setClusterName(String clusterName) {
    set("clusterName", clusterName);
  }

  public List<Host> getNodes() {
    return get("nodes");
  }

  public void setNodes(List<Host> nodes) {
    set("nodes", nodes);
  }

  public List<HAS> getHAS() {
    return get("HAS");
  }

  public void setHAS(List<HAS> value) {
    set("HAS", value);
  }

  public List<RACDatabase> getDbRAC() {
    return get("dbRAC");
  }

  public void setDbRAC(List<RACDatabase> dbRAC) {
    set("dbRAC", dbRAC);
  }

  public List<SIDatabase> getDbSI() {
    return get("dbSI");
  }

  public void setDbSI(List<SIDatabase> dbSI) {
    set("dbSI", dbSI);
  }

  public ASMCluster getASMCluster() {
    return get("ASMCluster");
  }

  public void setASMCluster(ASMCluster value) {
    set("ASMCluster", value);
  }

  public OracleHome getGIHome() {
    return get("GIHome");
  }

  public String getGUID() {
    return get("GUID");
  }

  public String getHWtype() {
    return get("HWtype");
  }

  public void setHWtype(String value) {
    set("HWtype", value);
  }
}
