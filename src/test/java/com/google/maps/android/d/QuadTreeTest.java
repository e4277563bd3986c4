package com.google.maps.android.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class QuadTreeTest {

    static class Item implements a_2.a_3 {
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
        a_2<Item> tree = new a_2<Item>(0, 1, 0, 1);
        HashSet<Item> expected = new HashSet<Item>();
        Bounds search = new Bounds(0.25, 0.6, 0.1, 0.45);
        // 121 items, more than a leaf holds, so the tree splits
        for (int i = 0; i <= 10; i++) {
            for (int j = 0; j <= 10; j++) {
                Item item = new Item(i / 10.0, j / 10.0);
                tree.a(item);
                if (search.contains(item.getPoint())) {
                    expected.add(item);
                }
            }
        }
        tree.a(new Item(1.5, 0.3)); // outside the tree's bounds: not stored
        assertEquals(16, expected.size());
        assertEquals(expected, new HashSet<Item>(tree.a(search)));
        assertEquals(121, tree.a(new Bounds(-1, 2, -1, 2)).size());

        tree.a();
        assertTrue(tree.a(search).isEmpty());
    }
}
