/*
 * Builds a tree of the CRS configuration for display, rooted at a cluster or HAS target, with the
 * connected hosts below it, each host's Oracle homes below that and each home's software
 * components at the bottom. The constructors pass the system instance to the base graph.
 * initLocalHost decides which host counts as local, and getVertexCompInstance supplies a
 * CRSVertexComp whose host ordering puts that local host first. createTreeTable checks the root
 * vertex type and calls createCRSTreeTable or createHASTreeTable, and both build each host subtree
 * through createTreeTableForHost.
 */
package com.oracle.glcm.patch.auto.db.product.graphlib;

import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanInternalException;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.BaseSWComponent;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.RACDBInstance;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;

import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriver;

/**
 * CRSConfigGraph has the CRS configuration information and
 * methods to get host,oraclehome,database, instance information etc from the
 * configuration information.
 */
public class CRSConfigGraph extends ConfigGraph {

  public static Logger logger = Logger.getLogger(CRSConfigGraph.class.getName());

  /**
   * Constructor used to create a configuration graph
   * @param vertexComp
   * @param systemInstance
   */
  public CRSConfigGraph(VertexComp vertexComp, SystemInstance systemInstance) {
    super(vertexComp, systemInstance);
  }

  /**
   *
   * CRSConfigGraph Constructor.
   *
   * @param si
   *          SystemInstance
   * @param localHost
   *          the Host object where OUI driver is running.
   */
  public CRSConfigGraph(SystemInstance si, Host localHost) {
    super(si, localHost);
  }

  @Override
  public Host initLocalHost(SystemInstance si, Host localHost) {
    // A host passed in by the caller is returned unchanged; otherwise the local machine name is
    // matched against the hosts of the system instance.
    if (localHost != null) {
      return localHost;
    }
    logger.info("localHost is null");
    List<Host> hostList = si.getTargetsOfType(Host.class);
    try {
      String localHostName = null;
      boolean foundInSystem = false;
      InetAddress localMachine = InetAddress.getLocalHost();
      if (localMachine != null) {
        localHostName = localMachine.getHostName();
        // Only the short name is compared, so a resolved name of "node1.dom" becomes "node1".
        if (localHostName.indexOf(".") != -1) {
          localHostName = localHostName.substring(0, localHostName.indexOf("."));
        }
        logger.info("localHostName get from InetAddress.getLocalHost is" + localHostName);
        if (localHostName != null) {
          for (Host host : hostList) {
            // Matching is case-insensitive on either the host name or the node name, and the first
            // match ends the search.
            if (host.getHostName().equalsIgnoreCase(localHostName) || host.getNodeName().equalsIgnoreCase(localHostName)) {
              localHost = host;
              foundInSystem = true;
              break;
            }
          }
        }
      }
      // Fallback: hostList is sorted in place with ProductDriver.HostComparator and its first
      // entry is taken; an empty host list makes get(0) throw.
      if ((localMachine == null) || (!foundInSystem) || (localHostName == null)) {
        Collections.sort(hostList, new ProductDriver.HostComparator());
        localHost = hostList.get(0);
        logger.info("Set localHost to first host in config graph " + localHost.getHostName());
      }
    } catch (UnknownHostException e) {
      // A failure to resolve the local machine is rethrown as PatchPlanInternalException, keeping
      // the original exception as the cause.
      throw new PatchPlanInternalException(e.getMessage(), e);
    }
    return localHost;
  }

  @Override
  public VertexComp getVertexCompInstance(Host localHost) {
    // CRSVertexComp is an inner class, so each comparator is bound to this graph instance.
    return new CRSVertexComp(localHost);
  }

  /**
   * Create the treetable rooted at this Cluster.
   * This should Get all the instances under the cluster.
   * @param top
   * @return
   */
  public DefaultMutableTreeNode createCRSTreeTable(CRSCluster top) {
    // The root node wraps the cluster, and each host connected to it gets one child subtree, added
    // in the order getConnectedTargets returns them.
    DefaultMutableTreeNode cluster = new DefaultMutableTreeNode(top);
    Host host = null;
    logger.log(Level.FINEST, "Cluster -> Host" + getConnectedTargets(top, Host.class));
    for (Iterator<Host> it = getConnectedTargets(top, Host.class).iterator(); it
        .hasNext();) {
      host = it.next();
      DefaultMutableTreeNode hostNode = createTreeTableForHost(host);
      cluster.add(hostNode);
    }
    return cluster;
  }

  /**
   * Create the treetable rooted at this HAS.
   * This should Get all the instances under the HAS.
   * @param top
   * @return
   */
  public DefaultMutableTreeNode createHASTreeTable(HAS top) {
    // Same shape as the cluster tree, but rooted at a HAS target.
    DefaultMutableTreeNode cluster = new DefaultMutableTreeNode(top);
    Host host = null;
    logger.log(Level.FINEST, "HAS -> Host" + getConnectedTargets(top, Host.class));
    for (Iterator<Host> it = getConnectedTargets(top, Host.class)
        .iterator(); it.hasNext();) {
      host = it.next();
      DefaultMutableTreeNode hostNode = createTreeTableForHost(host);
      cluster.add(hostNode);
    }
    return cluster;
  }

  /**
   *
   * @param host Host object
   * @return
   * A tree would look like
   * CRSHome
   *   CRS SW_Component
   *   DBInstance
   */
  private DefaultMutableTreeNode createTreeTableForHost(Host host) {
    // lastNode holds the current Oracle home node, so component nodes attach under the home and
    // not under the host, even though the variable node is reused for each component.
    DefaultMutableTreeNode lastNode = null;
    DefaultMutableTreeNode hostNode = new DefaultMutableTreeNode(host);
    logger.log(Level.FINEST, "Host -> OracleOH" + getConnectedTargets(host, OracleHome.class));
    for (Iterator<OracleHome> it = getConnectedTargets(host, OracleHome.class).iterator(); it.hasNext();) {
      OracleHome oracleHome = it.next();
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(oracleHome);
      hostNode.add(node);
      lastNode = node;
      logger.log(Level.FINEST, "OracleOH -> Components" + getConnectedTargets(oracleHome, BaseSWComponent.class));
      for (BaseSWComponent component : getConnectedTargets(oracleHome, BaseSWComponent.class)) {
        node = new DefaultMutableTreeNode(component);
        // Here lastNode is still the home node, because node has just been reassigned to the
        // component.
        lastNode.add(node);
      }
    }
    return hostNode;
  }

  /**
   * Create the tree at the root vertex, which must be a Cluster or HAS.
   */
  @Override
  public DefaultMutableTreeNode createTreeTable() {
    // Only a CRSCluster or HAS root is accepted; any other root type throws
    // PatchPlanInternalException.
    AbstractBaseTarget top = this.getRootVertex();
    if (top instanceof CRSCluster) {
      CRSCluster cluster = (CRSCluster) top;
      return createCRSTreeTable(cluster);
    } else if (top instanceof HAS) {
      HAS has = (HAS) top;
      return createHASTreeTable(has);
    } else {
      throw new PatchPlanInternalException("the top object of systemInstance is not Cluster or HAS.");
    }
  }

  /**
   * Orders targets by type first, then hosts with the local host first, then by name, then Oracle
   * homes by their first host and RAC instances by their host, and finally by unique id to break
   * any remaining tie.
   */
  public class CRSVertexComp extends VertexComp {
        
    public CRSVertexComp(Host localHost) {
      super(localHost);
    }

    @Override
    public Host getLocalHost() {
      return this.localHost;
    }

    @Override
    public int compareHosts(Host h1, Host h2) {
      // These are reference comparisons, so the local host only sorts first if it is the same
      // object as the host held in the graph.
      if (h1 == h2) {
        return 0;
      }
      if (h1 == localHost) {
        return -1;
      } else if (h2 == localHost) {
        return 1;
      }
      // Example: if B is the local host, compareHosts(A, B) returns 1, so B sorts before A; two
      // non-local hosts are ordered by name.
      return compareNames(h1, h2);
    }

    @Override
    public int compare(AbstractBaseTarget t1, AbstractBaseTarget t2) {
      int cmp = 0;
      if (t1 == t2) {
        return 0;
      }
      cmp = compareTypes(t1, t2);
      if (cmp != 0) {
        return cmp;
      }
      // This point is only reached when compareTypes returned 0, so t2 is cast to the same type as
      // t1.
      if (t1 instanceof Host) {
        return compareHosts((Host) t1, (Host) t2);
      }

      cmp = compareNames(t1, t2);
      if (cmp != 0) {
        return cmp;
      }

      if (t1 instanceof OracleHome) {
        OracleHome h1 = (OracleHome) t1;
        OracleHome h2 = (OracleHome) t2;
        Host hh1;
        Host hh2;
        // Only the first host of each home is compared; a home with an empty host list makes
        // get(0) throw.
        hh1 = (Host) h1.getHosts().get(0);
        hh2 = (Host) h2.getHosts().get(0);
        cmp = compareHosts(hh1, hh2);
        if (cmp != 0) {
          return cmp;
        }
      }

      if (t1 instanceof RACDBInstance) {
        RACDBInstance din1 = (RACDBInstance) t1;
        RACDBInstance din2 = (RACDBInstance) t2;
        Host hh1 = din1.getHost();
        Host hh2 = din2.getHost();
        cmp = compareHosts(hh1, hh2);
        if (cmp != 0) {
          return cmp;
        }
      }
      // The unique ids give distinct targets with the same name and host a fixed order; this
      // returns 0 only when the ids are equal.
      return ((t1.getUniqueId()).compareTo((t2.getUniqueId())));
    }
  }
}
