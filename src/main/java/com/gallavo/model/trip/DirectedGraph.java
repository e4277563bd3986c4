package com.gallavo.model.trip;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Directed graph kept as outbound and inbound adjacency sets. The returned sets are the graph's
 * own sets, never null.
 */
public class DirectedGraph<T> {

    private final Map<T, Set<T>> mOutbound = new HashMap<T, Set<T>>();
    private final Map<T, Set<T>> mInbound = new HashMap<T, Set<T>>();

    /**
     * Adding a node that is already present keeps its edges.
     */
    public synchronized void addNode(T node) {
        putNode(node);
    }

    /**
     * Removes the node and every edge into or out of it.
     */
    public synchronized void removeNode(T node) {
        Set<T> outbound = mOutbound.remove(node);
        Set<T> inbound = mInbound.remove(node);
        if (outbound != null) {
            for (T to : outbound) {
                Set<T> set = mInbound.get(to);
                if (set != null) {
                    set.remove(node);
                }
            }
        }
        if (inbound != null) {
            for (T from : inbound) {
                Set<T> set = mOutbound.get(from);
                if (set != null) {
                    set.remove(node);
                }
            }
        }
    }

    /**
     * Missing end nodes are added to the graph only, not through an overriding addNode.
     */
    public synchronized void addEdge(T from, T to) {
        putNode(from);
        putNode(to);
        mOutbound.get(from).add(to);
        mInbound.get(to).add(from);
    }

    public synchronized Set<T> getOutboundNodes(T node) {
        Set<T> set = mOutbound.get(node);
        return set == null ? new HashSet<T>() : set;
    }

    public synchronized Set<T> getInboundNodes(T node) {
        Set<T> set = mInbound.get(node);
        return set == null ? new HashSet<T>() : set;
    }

    private void putNode(T node) {
        if (!mOutbound.containsKey(node)) {
            mOutbound.put(node, new HashSet<T>());
            mInbound.put(node, new HashSet<T>());
        }
    }
}
