/*
 * Checks two model rules on small hand-built inputs. DirectedGraph keeps each edge in both an
 * outbound and an inbound view, and removing a node drops its edges from both sides. Tuples.pair
 * builds ordered pairs whose equality and hash follow their elements, nulls included. Markers are
 * rebuilt for each lookup, so map hits depend on element equality, not identity.
 */
package com.gallavo.model.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavo.model.MapMarker;
import com.gallavo.model.providers.DrivingProvider;
import com.gallavo.rider.data.TransportMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class GraphRulesTest {

    @Test
    public void edgesAreKeptBothWaysAndRemovingANodeDropsItsEdges() {
        // Four edges make two paths, start→car→end and start→bike→end, so start has two successors
        // and end has two predecessors.
        DirectedGraph<String> g = new DirectedGraph<String>();
        g.addEdge("start", "car");
        g.addEdge("start", "bike");
        g.addEdge("bike", "end");
        g.addEdge("car", "end");
        assertEquals(set("car", "bike"), g.getOutboundNodes("start"));
        assertEquals(set("bike", "car"), g.getInboundNodes("end"));

        // Removing car must clear it from start's outbound set and from end's inbound set. Car's
        // own lookup must then give an empty set, not null.
        g.removeNode("car");
        assertEquals(set("bike"), g.getOutboundNodes("start"));
        assertEquals(set("bike"), g.getInboundNodes("end"));
        assertEquals(set(), g.getOutboundNodes("car"));
        // adding a node that is there keeps its edges
        g.addNode("start");
        assertEquals(set("bike"), g.getOutboundNodes("start"));
    }

    @Test
    public void pairsAreOrderedAndEqualByTheirElementsIncludingNulls() {
        MapMarker car = marker("car2go-1");
        MapMarker end = marker("end");
        // EdgeController keys edge modes by pair; a lookup builds a new pair, here from reloaded markers
        ConcurrentHashMap<Pair, TransportMode> edgeModes = new ConcurrentHashMap<Pair, TransportMode>();
        // Marker equality rests on the id, so a fresh pair of newly built markers with the same
        // ids finds this entry.
        edgeModes.put(Tuples.pair(car, end), TransportMode.DRIVING);
        assertEquals(TransportMode.DRIVING, edgeModes.get(Tuples.pair(marker("car2go-1"), marker("end"))));
        // Reversing the elements gives a different key, so the lookup misses; pairs are ordered.
        assertEquals(null, edgeModes.get(Tuples.pair(end, car)));

        // A null first element equals another null, and equal pairs must hash alike for map
        // lookups like the one above.
        assertEquals(Tuples.pair(null, end), Tuples.pair(null, marker("end")));
        assertEquals(Tuples.pair(null, end).hashCode(), Tuples.pair(null, marker("end")).hashCode());
        assertFalse(Tuples.pair(null, end).equals(Tuples.pair(end, null)));
        assertTrue(Tuples.pair((MapMarker) null, null).equals(Tuples.pair(null, null)));
    }

    /**
     * Gives a concrete MapMarker with only its id set, so markers built twice with the same id are
     * the inputs for the equality checks.
     */
    private static MapMarker marker(String id) {
        MapMarker m = new DrivingProvider();
        m.setMarkerId(id);
        return m;
    }

    /**
     * Puts the varargs into a HashSet so graph results compare without regard to order; set() with
     * no arguments is the empty set.
     */
    private static HashSet<String> set(String... items) {
        return new HashSet<String>(Arrays.asList(items));
    }
}
