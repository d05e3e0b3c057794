/*
 * Builds a two-node cluster model, hands it to a fresh planner and checks the graph built from it.
 * The checks cover the graph's type, its root cluster, the order of hosts and HAS targets, and the
 * links from a home to its instances, their database and their hosts. They also cover the tree
 * view built from the graph. The planner is a singleton, so tearDown cleans it after the test.
 */
package com.oracle.glcm.patch.auto.db.product.graphlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CRS configuration graph of a cluster's system instance. */
public class CRSConfigGraphTest {

  @TempDir
  File tmp;

  @AfterEach
  public void tearDown() {
    PatchPlanner.getInstance().cleanup();
  }

  @Test
  public void graphOfACluster() throws Exception {
    String local = Fixtures.localHost();
    // node "a-node" sorts before this machine by name: the local host must still come first
    Fixtures.Cluster cluster = new Fixtures.Cluster("/u01", "a-node", local);
    OracleHome db = cluster.home("/u01/db", "rac", cluster.hosts);
    // racdb runs from the /u01/db home, and the graph is expected to give that home the two
    // instances racdb1 and racdb2.
    cluster.addRacDatabase("racdb", "rac", 0, db, 1, db);
    PatchPlanner planner = Fixtures.freshPlanner(new File(tmp, "log"));
    planner.setSystemInstance(cluster.si);
    ConfigGraph g = planner.getConfigGraph();

    assertTrue(g instanceof CRSConfigGraph, g.getClass().getName());
    CRSCluster root = (CRSCluster) g.getRootVertex();
    assertEquals("cluster1", root.getClusterName());
    // The local host is this machine even though it was given to the cluster second.
    assertEquals(local, g.getLocalHost().getName());
    assertEquals(Arrays.asList(local, "a-node"), Fixtures.names(g.getConnectedTargets(root, Host.class)));
    // other targets by name
    assertEquals(Arrays.asList("has_a-node", "has_" + local), Fixtures.names(g.getConnectedTargets(root, HAS.class)));

    // The home is looked up by path among the graph's OracleHome targets; if several matched, the
    // last one would be kept.
    OracleHome readDb = null;
    for (OracleHome oh : g.getTargets(OracleHome.class)) {
      if (oh.getPath().equals("/u01/db")) {
        readDb = oh;
      }
    }
    assertEquals(Arrays.asList("racdb1", "racdb2"), Fixtures.names(g.getConnectedTargets(readDb, RACDBInstance.class)));
    // Index 1 is racdb2, which the assertions below tie to racdb and to the local host.
    RACDBInstance inst = g.getConnectedTargets(readDb, RACDBInstance.class).get(1);
    assertEquals(Arrays.asList("racdb"), Fixtures.names(g.getConnectedTargets(inst, RACDatabase.class)));
    assertEquals(local, g.getConnectedTargets(inst, Host.class).get(0).getName());
    // homes reached from a host through their host lists (incoming edges)
    assertEquals(new HashSet<String>(Arrays.asList("/u01/db", "/u01/grid")),
        new HashSet<String>(Fixtures.names(g.getConnectedTargets(g.getLocalHost(), OracleHome.class))));

    // The tree's root holds the cluster vertex with two children, and the first child is the local
    // host, matching the host order checked above.
    DefaultMutableTreeNode tree = g.createTreeTable();
    assertEquals(root, tree.getUserObject());
    assertEquals(2, tree.getChildCount());
    assertEquals(g.getLocalHost(), ((DefaultMutableTreeNode) tree.getChildAt(0)).getUserObject());
  }
}
