/*
 * Checks that PointQuadTree.search returns exactly the points inside the given bounds after the
 * tree has split. It also checks that a point outside the tree's bounds is not stored and that
 * clear empties the tree. The Item class uses identity equality, so the set comparison matches the
 * very instances that were added.
 */
package com.google.maps.android.quadtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PointQuadTreeTest {

    /**
     * Holds a fixed point; without equals or hashCode overrides, HashSet compares items by
     * identity.
     */
    static class Item implements PointQuadTree.Item {
        final Point p;

        Item(double x, double y) {
            p = new Point(x, y);
        }

        @Override
        public Point getPoint() {
            return p;
        }
    }

    @Test
    public void searchFindsExactlyTheItemsWithinBoundsAfterTheTreeSplits() {
        PointQuadTree<Item> tree = new PointQuadTree<Item>(0, 1, 0, 1);
        HashSet<Item> expected = new HashSet<Item>();
        // Bounds take minX, maxX, minY, maxY: x from 0.25 to 0.6 and y from 0.1 to 0.45.
        Bounds search = new Bounds(0.25, 0.6, 0.1, 0.45);
        // 121 items, more than a leaf holds, so the tree splits
        for (int i = 0; i <= 10; i++) {
            for (int j = 0; j <= 10; j++) {
                Item item = new Item(i / 10.0, j / 10.0);
                tree.add(item);
                if (search.contains(item.getPoint())) {
                    expected.add(item);
                }
            }
        }
        tree.add(new Item(1.5, 0.3)); // outside the tree's bounds: not stored
        // x of 0.3, 0.4, 0.5 and 0.6 times y of 0.1, 0.2, 0.3 and 0.4 give 4 × 4 = 16 points.
        assertEquals(16, expected.size());
        assertEquals(expected, new HashSet<Item>(tree.search(search)));
        // Bounds wider than the tree return all 11 × 11 = 121 grid items but not the point at 1.5,
        // 0.3.
        assertEquals(121, tree.search(new Bounds(-1, 2, -1, 2)).size());

        tree.clear();
        assertTrue(tree.search(search).isEmpty());
    }
}
