/*
 * Builds a directed graph whose vertices are all the entities of a system model and whose edges
 * follow each entity's outbound associations, then answers lookups over it. Construction fixes a
 * comparator first, choosing a local host when none is given. The graph is filled inside the
 * constructor, so queries work as soon as an instance exists. The comparator orders each vertex's
 * outgoing edges and is also returned by getComparator. Typed lookups filter vertices by class,
 * optionally by home stripe, and connected lookups prefer outgoing neighbours over incoming ones.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.graphlib;

import com.oracle.glcm.patch.auto.db.framework.core.graphlib.AdjacencyListGraph;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import oracle.dbsysmodel.driver.sdk.productdriver.DummyProductDriver;
import oracle.opatch.system.db.automation.jaxb.Stripe;

public class ConfigGraph
{
  /**
   * Shared with the graph, and the source of the host that getLocalHost reports.
   */
  protected VertexComp c;
  protected SystemInstance si;
  protected AdjacencyListGraph<AbstractBaseTarget> adjacencyListGraph;
  
  
  
  protected ConfigGraph(VertexComp c, SystemInstance si)
  {
    this.si = si;
    this.c = c;
    adjacencyListGraph = new AdjacencyListGraph<AbstractBaseTarget>(c);
    // Runs last, after si and c are set, because inserting edges sorts with c.
    constructConfigGraph();
  }
  
  /**
   * Creates an adjacency list graph representing the configuration graph stored in
   * si. 
   */
  public ConfigGraph(SystemInstance si, Host localHost) {
    this.si = si;
    // The overridable getVertexCompInstance runs during construction, so a subclass override
    // executes before that subclass's own fields are initialised.
    c = getVertexCompInstance(initLocalHost(si, localHost));
    adjacencyListGraph = new AdjacencyListGraph<AbstractBaseTarget>(c);
    constructConfigGraph();
  }
  
  public Host initLocalHost(SystemInstance si, Host localHost){
    
    if(localHost == null) {
      List<Host> hostList = si.getTargetsOfType(Host.class);
      Collections.sort(hostList, new DummyProductDriver.HostComparator());
      // With no host given, the hosts are sorted by the driver's host comparator and the first one
      // becomes the local host; a model with no hosts makes get(0) throw
      // IndexOutOfBoundsException.
      localHost = hostList.get(0);
    }
    return localHost; 
  }
  
  public VertexComp getVertexCompInstance(Host localHost) {
    return new VertexComp(localHost);
  }

  public Host getLocalHost(){
    return c.getLocalHost();
  }
  
  public SystemInstance getSystemInstance(){
    return si;
  }
  
  public VertexComp getComparator() {
    return c;
  }

  public AbstractBaseTarget getRootVertex(){
    return si.getTop();
  }

  /**
   * Constructs the configuration graph of the model, putting the vertices
   * and edges into the graph. Outbound edges are inserted in the order
   * defined by the comparator.
   */
  public void constructConfigGraph() {
    // V(G)
    List<BaseClass> entities = si.getEntities();
    for (BaseClass entity : entities) {
      // Each entity must be an AbstractBaseTarget, otherwise the cast throws ClassCastException
      // before any edge is added.
      adjacencyListGraph.insertVertex((AbstractBaseTarget)entity);
    }
    // E(G)
      for (BaseClass entity : entities) {

          // Sort outbound vertices according to comparator.
          List<AbstractBaseTarget> outs = new ArrayList<AbstractBaseTarget>();
          // Associations of all kinds are merged into one list, so the edges leaving an entity
          // keep no record of which association produced them.
          for (List<BaseClass> baseClasses : entity.getOutboundAssociations()
                  .values()) {
              for (BaseClass baseClass : baseClasses) {
                  outs.add((AbstractBaseTarget) baseClass);
              }
          }
          // Sorting with c makes edge order independent of map order; for example a Host precedes
          // an OracleHome because "dbmodel.common.Host" sorts before "dbmodel.common.OracleHome".
          Collections.sort(outs, c);
          for (AbstractBaseTarget value : outs) {
              adjacencyListGraph.insertEdge((AbstractBaseTarget) entity, value);
          }
      }
  }

  public Iterable<AbstractBaseTarget> getVertices(){
    return adjacencyListGraph.getVertices();
  }

  public <T extends AbstractBaseTarget> List<T> getTargets(Class<T> type) {
    ArrayList<T> targets = new ArrayList<T>();
    for (AbstractBaseTarget v : adjacencyListGraph.getVertices()) {
      if (type.isInstance(v)) {
        targets.add(type.cast(v));
      }
    }
    return targets;
  }

  public <T extends AbstractBaseTarget> List<T> getTargets(Class<T> type,Stripe stripe) {
    ArrayList<T> targets = new ArrayList<T>();
    for (AbstractBaseTarget v : adjacencyListGraph.getVertices()) {
      if (type.isInstance(v)) {
        // A null stripe keeps every match; otherwise a target that is not a home is always kept,
        // and an Oracle home is kept only when its home type equals the stripe's target home.
        if(stripe == null || !(v instanceof OracleHome) || ((OracleHome) v).getHomeType().equals(stripe.getTargetHome()))
          targets.add(type.cast(v));
      }
    }
    return targets;
  }

  public <T extends AbstractBaseTarget> List<T> getConnectedTargets(AbstractBaseTarget t, Class<T> type) {
    ArrayList<T> targets = new ArrayList<T>();
    if (adjacencyListGraph.getOutgoingVertices(t) != null) {
      for (AbstractBaseTarget v : adjacencyListGraph.getOutgoingVertices(t)) {
        if (type.isInstance(v)) {
          targets.add(type.cast(v));
        }
      }
    }
    // Incoming neighbours are consulted only when no outgoing neighbour has the requested type, so
    // the result never mixes both directions.
    if(targets.size() > 0) return targets;

    if (adjacencyListGraph.getIncomingVertices(t) != null) {
      for (AbstractBaseTarget v : adjacencyListGraph.getIncomingVertices(t)) {
        if (type.isInstance(v)) {
          targets.add(type.cast(v));
        }
      }
    }
    return targets;
  }


  /**
   * Returns an empty root node with no user object; nothing from the graph is copied into it.
   */
  public DefaultMutableTreeNode createTreeTable(){
    return new DefaultMutableTreeNode();
  }

  /**
   * Comparator for the targets in the graph. Targets are ordered by type,
   * then by name (null names last), with the local host before other hosts;
   * Oracle homes with equal names are ordered by their first host, and the
   * unique id decides the rest.
   */
  public static class VertexComp implements Comparator<AbstractBaseTarget> {
  
    protected Host localHost;
    
    public VertexComp(Host localHost) {
      this.localHost = localHost;
    }
    
    public Host getLocalHost() {
      return localHost;
    }
  
    public int compareTypes(AbstractBaseTarget t1, AbstractBaseTarget t2) {
      return t1.getClass().getName().compareTo(t2.getClass().getName());
    }
    
    public int compareNames(AbstractBaseTarget t1, AbstractBaseTarget t2) {
      // Null names sort last, otherwise compare alphabetically.
          if(t1.getName() == null && t2.getName() == null)
            return 0;
          else if(t1.getName() == null && t2.getName() != null)
              return 1;
          else if(t1.getName() != null && t2.getName() == null)
              return -1;
          // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
          return t1.getName().compareTo(t2.getName());
    }
    
    public int compareHosts(Host h1, Host h2) {
      // Sameness is decided by identity, so two distinct Host objects with equal names fall
      // through to compareNames and compare as 0.
      if(h1 == h2) return 0;
      
      if(h1 == localHost) return -1;
      if(h2 == localHost) return 1;
      
      return compareNames(h1, h2);
    }
    
    @Override
    public int compare(AbstractBaseTarget t1, AbstractBaseTarget t2) {
      int cmp = 0;
      if(t1 == t2) return 0;
      
      cmp = compareTypes(t1, t2);
      if(cmp != 0) return cmp;
      
      
      // Equal class names mean t2 is also a Host, so the cast holds; hosts are decided by
      // compareHosts alone, without the unique-id tiebreak below.
      if(t1 instanceof Host) {
        return compareHosts((Host)t1, (Host)t2);
      }
      
      cmp = compareNames(t1, t2);
      if(cmp != 0) return cmp;
      
      if(t1 instanceof OracleHome) {
        // Each Oracle home must have at least one host; the first hosts are compared, which puts
        // the local host's home first.
        Host h1 = (Host) (((OracleHome)t1).getHosts().get(0));
        Host h2 = (Host) (((OracleHome)t2).getHosts().get(0));
        
        cmp = compareHosts(h1, h2);
        if(cmp!= 0) return cmp;
      }

        // Final tiebreak for targets of the same type and name, so two different targets compare
        // as equal only when their unique ids match.
        return t1.getUniqueId().compareTo(t2.getUniqueId());

    }

  }

}
