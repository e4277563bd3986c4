/*
 * Directed graph of named stops, with an EdgeValue per directed edge, used to list routes from the
 * node "start" to the node "end". Edges go into an adjacency map and into a parameter map keyed by
 * the (from, to) pair. getAllTrips walks the adjacency map recursively, extending one shared path
 * and undoing each step after it is explored. getAllTrips must run before breadthFirst, because it
 * creates the trips set that the walk fills.
 */
package com.gallavo.model.trip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class TripGraph {

    private static String TAG = "TripGraph";

    /**
     * Insertion-ordered neighbour sets, so the walk visits neighbours in the order their edges
     * were added.
     */
    private Map<String, LinkedHashSet<String>> map = new HashMap<String, LinkedHashSet<String>>();
    private Map<Pair, EdgeValue> edgeParams = new HashMap<Pair, EdgeValue>();
    private HashSet<ArrayList<String>> trips;

    /**
     * Adds one edge of the graph.
     */
    public void addEdge(String node1, String node2, EdgeValue value) {
        LinkedHashSet<String> adjacent = map.get(node1);
        if (adjacent == null) {
            adjacent = new LinkedHashSet<String>();
            map.put(node1, adjacent);
        }
        // A repeated edge leaves one neighbour entry, while its EdgeValue below is replaced by the
        // newest.
        adjacent.add(node2);
        Pair pair = Tuples.pair(node1, node2);
        edgeParams.put(pair, value);
    }

    /**
     * Adds an undirected edge to the graph.
     */
    public void addTwoWayVertex(String node1, String node2, EdgeValue value) {
        addEdge(node1, node2, value);
        // Both directions share the same EdgeValue object, so changing its public fields affects
        // both.
        addEdge(node2, node1, value);
    }

    /**
     * Returns true if the graph has an edge from node1 to node2.
     */
    public boolean isConnected(String node1, String node2) {
        Set adjacent = map.get(node1);
        if (adjacent == null) {
            return false;
        }
        return adjacent.contains(node2);
    }

    public LinkedList<String> adjacentNodes(String last) {
        LinkedHashSet<String> adjacent = map.get(last);
        if (adjacent == null) {
            return new LinkedList<String>();
        }
        return new LinkedList<String>(adjacent);
    }

    public HashSet<ArrayList<String>> getAllTrips() {
        LinkedList<String> visited = new LinkedList<String>();
        visited.add("start");
        trips = new HashSet<ArrayList<String>>();
        breadthFirst(visited);
        return trips;
    }

    /**
     * Collects every path from the last visited node to "end" that visits no node twice.
     */
    public void breadthFirst(LinkedList<String> visited) {
        LinkedList<String> nodes = adjacentNodes(visited.getLast());
        // The first pass only records the path that ends at "end" when "end" is a neighbour,
        // adding it and then removing it so the shared path is restored.
        for(String node : nodes) {

            if(visited.contains(node)){
                continue;
            }

            if(node.equals("end")){
                visited.add(node);
                if(visited.size() >= 2) {
                    ArrayList<String> list = new ArrayList<String>();
                    for (String entry : visited) {
                        list.add(entry);
                    }
                    trips.add(list);
                }
                visited.removeLast();
                break;
            }

        }

        for (String node : nodes) {

            if(visited.contains(node)){
                continue;
            }
            if(node.equals("end")){
                continue;
            }

            // The second pass extends the path by each other unvisited neighbour, recurses, then
            // pops it; e.g. start->a, start->end, a->end yields [start,end] and then
            // [start,a,end].
            visited.addLast(node);
            breadthFirst(visited);
            visited.removeLast();
        }

    }

    public void setEdgeParams(String node1, String node2, EdgeValue value) {
        Pair pair = Tuples.pair(node1, node2);
        edgeParams.put(pair, value);
    }

    public EdgeValue getEdgeParams(String n1, String n2) {
        Pair pair = Tuples.pair(n1, n2);
        return edgeParams.get(pair);
    }
}
