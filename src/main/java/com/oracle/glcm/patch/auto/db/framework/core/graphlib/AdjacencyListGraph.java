/*
 * Directed graph stored as two maps of vertex lists. Outgoing neighbours are kept in a TreeMap
 * ordered by the comparator passed in, so getVertices iterates in that order. Incoming neighbours
 * are kept in a HashMap. Vertices must be inserted before their edges. For an unknown endpoint,
 * insertEdge logs a severe message and records only the half of the edge whose map knows the
 * vertex.
 */
package com.oracle.glcm.patch.auto.db.framework.core.graphlib;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class AdjacencyListGraph<T> implements Graph<T> {
    private Logger logger = Logger.getLogger(AdjacencyListGraph.class.getName());

    Map<T, LinkedList<T>> adjacencyMap;
    Map<T, LinkedList<T>> reverseMap;

    public AdjacencyListGraph(Comparator<T> comp){
        // The TreeMap also uses the comparator for lookups, so two vertices that compare as 0
        // share one entry even when equals differs.
        adjacencyMap = new TreeMap<T, LinkedList<T>>(comp);
        reverseMap = new HashMap<T, LinkedList<T>>();
    }
    
    @Override
    public void insertVertex(T key) {
        // Inserting an existing vertex again replaces both of its lists, which drops every edge
        // already recorded for it.
        adjacencyMap.put(key, new LinkedList<T>());
        reverseMap.put(key, new LinkedList<T>());
    }

    @Override
    public void insertEdge(T origin, T dest) {
        if(origin == null || adjacencyMap.get(origin) == null){
            logger.severe("Origin " + origin 
                    + " does not exist in the vertex list for creating edge to " + dest);
        }
        // Edges are appended without a duplicate check, so adding A→B twice lists B twice among
        // A's outgoing vertices.
        if(adjacencyMap.get(origin) != null){
            adjacencyMap.get(origin).addLast(dest);
        }

        if(dest == null || reverseMap.get(dest) == null){
            logger.severe("Destination " + dest 
                    + " does not exist in the vertex list for creating edge from " + origin);
        }
        if(reverseMap.get(dest) != null){
            reverseMap.get(dest).addLast(origin);
        }
    }

    @Override
    public Iterable<T> getIncomingVertices(T v) {
        // Returns null, not an empty iterable, for a vertex that was never inserted.
        return reverseMap.get(v);
    }

    @Override
    public Iterable<T> getOutgoingVertices(T v) {
        return adjacencyMap.get(v);
    }

    @Override
    public Iterable<T> getVertices() {
        return adjacencyMap.keySet();
    }
}
