package com.oracle.glcm.patch.auto.db.framework.core.graphlib;

/**
 * Directed graph over vertices of type T. Each edge is recorded under its origin and under its
 * destination.
 */
public interface Graph<T> {

    /**
     * Inserts a node of the template.
     * @param key
     */
    public void insertVertex(T key);

    /**
     * inserts an edge between 2 nodes of the template.
     * All the incoming edges and out going edges will be computed and stored in 
     * appropriate data structures. There is no inherent ordering of the edges
     * while inserting, and the edges will have to be sorted while utlizing this 
     * incoming and outgoing edges info.
     * @param origin
     * @param dest
     */
    public void insertEdge(T origin, T dest);

    /**
     * Vertices that have an edge ending at v.
     */
    public Iterable<T> getIncomingVertices(T v);

    /**
     * Vertices reached by an edge starting at v.
     */
    public Iterable<T> getOutgoingVertices(T v);

    public Iterable<T> getVertices();
}
