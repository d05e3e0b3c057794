/* Stand-in for Oracle's system model class dbmodel.common.Host: a node (machine) of the configuration. */
package dbmodel.common;

import java.util.List;

public class Host extends AbstractBaseTarget {

  public String getNodeName() {
    return get("nodeName");
  }

  public void setNodeName(String nodeName) {
    set("nodeName", nodeName);
  }

  public void setDomainName(String domainName) {
    set("domainName", domainName);
  }

  public String getDbmMember() {
    return get("dbmMember");
  }

  /** Software components hosted on this node. */
  public List<BaseSWComponent> getSWComponents() {
    return get("SWComponents");
  }

  public void setOracleHomes(List<OracleHome> oracleHomes) {
    set("oracleHomes", oracleHomes);
  }
}
