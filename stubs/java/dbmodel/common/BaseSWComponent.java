/* Stand-in for Oracle's system model class dbmodel.common.BaseSWComponent: a software component that runs from an
   Oracle home on a host (HAS, ASM instance, listener, database instance). */
package dbmodel.common;

public abstract class BaseSWComponent extends AbstractBaseTarget {

  public OracleHome getRuns_from() {
    return get("runs_from");
  }

  public void setRuns_from(OracleHome runsFrom) {
    set("runs_from", runsFrom);
  }

  public Host getHost() {
    return get("host");
  }

  public void setHost(Host host) {
    set("host", host);
  }
}
