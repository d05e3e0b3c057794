/*
 * Tests how the host_nonrolling increment type of DBProductSupport groups patch targets into
 * ordered plan increments. The helpers build targets from a host, a home path and a product type,
 * and pass them in argument order to the type's increment set creator. Each returned container is
 * then flattened to host:type strings. setUp resets the planner and sets its primary patch version
 * before each test, and tearDown cleans the planner up.
 */
package com.oracle.glcm.patch.auto.db.integration.model.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.GIProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.RACProductType;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementContainer;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.session.PatchTargetImpl;
import com.oracle.glcm.patch.auto.topology.HomeImpl;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The increments of the crs-nonrolling plan (increment type host_nonrolling of the DB product support). */
public class DBPatchPlanIncrementSetCreatorImplTest {

  @TempDir
  File tmp;

  @BeforeEach
  public void setUp() throws Exception {
    Fixtures.freshPlanner(new File(tmp, "log")).setPrimaryPatchVersion("19.21.0.0.0");
  }

  @AfterEach
  public void tearDown() {
    // Clears planner state set in setUp so it does not carry over into later tests.
    PatchPlanner.getInstance().cleanup();
  }

  /**
   * Each target gets its own home object, but targets on one node may share the same HostImpl
   * passed in.
   */
  private static PatchTarget target(HostImpl host, String home, ProductType type) {
    HomeImpl h = new HomeImpl();
    h.setLocation(home);
    h.setHost(host);
    return new PatchTargetImpl(h, type);
  }

  private static HostImpl host(String name) {
    HostImpl h = new HostImpl();
    h.setHost(name);
    return h;
  }

  /** The hosts of each increment, in order. */
  private static List<List<String>> increments(PatchTarget... targets) {
    // A LinkedHashSet keeps the argument order, so the result depends on the creator's grouping
    // and not on hash order. Containers are read in the order the returned set iterates.
    Set<PatchPlanIncrementContainer> containers = new DBProductSupport().getPatchPlanIncrementType("host_nonrolling")
        .getPatchPlanIncrementSetCreator().getContainers(new LinkedHashSet<PatchTarget>(Arrays.asList(targets)));
    List<List<String>> result = new ArrayList<List<String>>();
    for (PatchPlanIncrementContainer c : containers) {
      List<String> hosts = new ArrayList<String>();
      for (PatchTarget t : c.getPatchTargets()) {
        // Entries read like node1:crs. As the expected lists show, GIProductType appears as crs
        // and RACProductType as rac.
        hosts.add(t.getHost().getHost() + ":" + t.getType());
      }
      result.add(hosts);
    }
    return result;
  }

  @Test
  public void gridHostsAreFirstHostMiddleHostsLastHost() {
    // Both targets of node1 share this host object.
    HostImpl n1 = host("node1");
    // one host: one increment
    assertEquals(Arrays.asList(Arrays.asList("node1:crs", "node1:rac")),
        increments(target(n1, "/u01/grid", new GIProductType()), target(n1, "/u01/db", new RACProductType())));

    HostImpl n2 = host("node2");
    HostImpl n3 = host("node3");
    HostImpl n4 = host("node4");
    // Four hosts with grid homes give three increments. The first holds node1's crs and rac, the
    // second holds node2 and node3 together, and the third holds node4 alone.
    assertEquals(Arrays.asList(Arrays.asList("node1:crs", "node1:rac"), Arrays.asList("node2:crs", "node3:crs"),
        Arrays.asList("node4:crs")),
        increments(target(n1, "/u01/grid", new GIProductType()), target(n1, "/u01/db", new RACProductType()),
            target(n2, "/u01/grid", new GIProductType()), target(n3, "/u01/grid", new GIProductType()),
            target(n4, "/u01/grid", new GIProductType())));

    // without a Grid home to patch, all hosts are one increment
    assertEquals(Arrays.asList(Arrays.asList("node1:rac", "node2:rac")),
        increments(target(n1, "/u01/db", new RACProductType()), target(n2, "/u01/db", new RACProductType())));
  }
}
