/* Stand-in for Oracle's oracle.dbsysmodel.driver.sdk.productdriver.HostComparatorCreator: the process-wide registry of
   the host ordering the planner uses; ProductDriver.HostComparator follows the registered comparator. */
package oracle.dbsysmodel.driver.sdk.productdriver;

import dbmodel.common.Host;

import java.util.Comparator;

public class HostComparatorCreator {

  private static final HostComparatorCreator INSTANCE = new HostComparatorCreator();

  private Comparator<Host> hostComparator;

  private HostComparatorCreator() {
  }

  public static HostComparatorCreator getInstance() {
    return INSTANCE;
  }

  public synchronized void setHostComparator(Comparator<Host> hostComparator) {
    this.hostComparator = hostComparator;
  }

  public synchronized Comparator<Host> getHostComparator() {
    return hostComparator;
  }
}
