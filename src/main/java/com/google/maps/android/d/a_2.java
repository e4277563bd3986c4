package com.google.maps.android.d;

import com.google.maps.android.geometry.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Quad tree for storing items of type T that have points.
 */
public class a_2<T extends a_2.a_3> {

    private List<a_2<T>> d = null;
    private final com.google.maps.android.geometry.Bounds a;
    private List<T> c;
    private final int b;

    private a_2(com.google.maps.android.geometry.Bounds bounds, int depth) {
        this.a = bounds;
        this.b = depth;
    }

    public a_2(double minX, double maxX, double minY, double maxY) {
        this(new com.google.maps.android.geometry.Bounds(minX, maxX, minY, maxY));
    }

    public a_2(com.google.maps.android.geometry.Bounds bounds) {
        this(bounds, 0);
    }

    private a_2(double minX, double maxX, double minY, double maxY, int depth) {
        this(new com.google.maps.android.geometry.Bounds(minX, maxX, minY, maxY), depth);
    }

    /**
     * Insert an item.
     */
    public void a(T item) {
        Point point = item.getPoint();
        // An item whose point fails this bounds check is not stored, and no error is raised.
        if (a.contains(point.x, point.y)) {
            a(point.x, point.y, item);
        }
    }

    private void a(double x, double y, T item) {
        if (this.d != null) {
            if (y < this.a.midY) {
                if (x < this.a.midX) {
                    this.d.get(0).a(x, y, item);
                } else {
                    this.d.get(1).a(x, y, item);
                }
            } else {
                if (x < this.a.midX) {
                    this.d.get(2).a(x, y, item);
                } else {
                    this.d.get(3).a(x, y, item);
                }
            }
        } else {
            if (this.c == null) {
                this.c = new ArrayList<T>();
            }
            // A leaf at depth 40 never splits, so its list has no size limit.
            this.c.add(item);

            // split a leaf holding more than 50 items, up to a depth of 40
            if (this.c.size() > 50 && this.b < 40) {
                b();
            }
        }
    }

    /**
     * Creates four children that subdivide the current bounds
     */
    private void b() {
        // d is set before the loop so that each re-inserted item is routed into a child rather
        // than back into this leaf. Children do not repeat the bounds check made by the public
        // insert.
        this.d = new ArrayList<a_2<T>>(4);
        // This order must match the routing in a(x, y, item): indexes 0 and 1 take y below midY, and
        // indexes 0 and 2 take x below midX.
        this.d.add(new a_2<T>(a.minX, a.midX, a.minY, a.midY, b + 1));
        this.d.add(new a_2<T>(a.midX, a.maxX, a.minY, a.midY, b + 1));
        this.d.add(new a_2<T>(a.minX, a.midX, a.midY, a.maxY, b + 1));
        this.d.add(new a_2<T>(a.midX, a.maxX, a.midY, a.maxY, b + 1));

        List<T> items = this.c;
        this.c = null;

        for (T item : items) {
            this.a(item.getPoint().x, item.getPoint().y, item);
        }

    }

    /**
     * Remove all points from quadtree
     */
    public void a() {
        // After a split c is already null, so clearing leaves an empty leaf that creates its list
        // again on the next insert.
        this.d = null;
        if (this.c != null) {
            this.c.clear();
        }
    }

    /**
     * Search for all items within a given bounds.
     */
    public Collection<T> a(com.google.maps.android.geometry.Bounds searchBounds) {
        final List<T> results = new ArrayList<T>();
        this.a(searchBounds, results);
        return results;
    }

    private void a(com.google.maps.android.geometry.Bounds searchBounds, Collection<T> results) {
        if (!this.a.intersects(searchBounds)){
            return;
        }
        if (this.d != null) {
            for(a_2<T> quad : this.d) {
                quad.a(searchBounds, results);
            }
        } else if (this.c != null) {
            // When this holds, the whole list is taken without testing each point.
            if (searchBounds.contains(this.a)){
                results.addAll(this.c);
            } else {
                for (T item : c) {
                    if (searchBounds.contains(item.getPoint())){
                        results.add(item);
                    }
                }
            }
        }
    }

    /**
     * getPoint() is read again when a leaf splits and on every search, so an item's point must not
     * change while the item is stored.
     */
    public interface a_3 {
        Point getPoint();
    }
}
