package com.google.maps.android.quadtree;

import com.google.maps.android.geometry.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Quad tree for storing items of type T that have points.
 */
public class PointQuadTree<T extends PointQuadTree.Item> {

    private List<PointQuadTree<T>> mChildren = null;
    private final com.google.maps.android.geometry.Bounds mBounds;
    private List<T> mItems;
    private final int mDepth;

    private PointQuadTree(com.google.maps.android.geometry.Bounds bounds, int depth) {
        this.mBounds = bounds;
        this.mDepth = depth;
    }

    public PointQuadTree(double minX, double maxX, double minY, double maxY) {
        this(new com.google.maps.android.geometry.Bounds(minX, maxX, minY, maxY));
    }

    public PointQuadTree(com.google.maps.android.geometry.Bounds bounds) {
        this(bounds, 0);
    }

    private PointQuadTree(double minX, double maxX, double minY, double maxY, int depth) {
        this(new com.google.maps.android.geometry.Bounds(minX, maxX, minY, maxY), depth);
    }

    /**
     * Insert an item.
     */
    public void add(T item) {
        Point point = item.getPoint();
        // An item whose point fails this bounds check is not stored, and no error is raised.
        if (mBounds.contains(point.x, point.y)) {
            insert(point.x, point.y, item);
        }
    }

    private void insert(double x, double y, T item) {
        if (this.mChildren != null) {
            if (y < this.mBounds.midY) {
                if (x < this.mBounds.midX) {
                    this.mChildren.get(0).insert(x, y, item);
                } else {
                    this.mChildren.get(1).insert(x, y, item);
                }
            } else {
                if (x < this.mBounds.midX) {
                    this.mChildren.get(2).insert(x, y, item);
                } else {
                    this.mChildren.get(3).insert(x, y, item);
                }
            }
        } else {
            if (this.mItems == null) {
                this.mItems = new ArrayList<T>();
            }
            // A leaf at depth 40 never splits, so its list has no size limit.
            this.mItems.add(item);

            // split a leaf holding more than 50 items, up to a depth of 40
            if (this.mItems.size() > 50 && this.mDepth < 40) {
                split();
            }
        }
    }

    /**
     * Creates four children that subdivide the current bounds
     */
    private void split() {
        // mChildren is set before the loop so that each re-inserted item is routed into a child rather
        // than back into this leaf. Children do not repeat the bounds check made by the public
        // insert.
        this.mChildren = new ArrayList<PointQuadTree<T>>(4);
        // This order must match the routing in insert(x, y, item): indexes 0 and 1 take y below midY, and
        // indexes 0 and 2 take x below midX.
        this.mChildren.add(new PointQuadTree<T>(mBounds.minX, mBounds.midX, mBounds.minY, mBounds.midY, mDepth + 1));
        this.mChildren.add(new PointQuadTree<T>(mBounds.midX, mBounds.maxX, mBounds.minY, mBounds.midY, mDepth + 1));
        this.mChildren.add(new PointQuadTree<T>(mBounds.minX, mBounds.midX, mBounds.midY, mBounds.maxY, mDepth + 1));
        this.mChildren.add(new PointQuadTree<T>(mBounds.midX, mBounds.maxX, mBounds.midY, mBounds.maxY, mDepth + 1));

        List<T> items = this.mItems;
        this.mItems = null;

        for (T item : items) {
            this.insert(item.getPoint().x, item.getPoint().y, item);
        }

    }

    /**
     * Remove all points from quadtree
     */
    public void clear() {
        // After a split mItems is already null, so clearing leaves an empty leaf that creates its list
        // again on the next insert.
        this.mChildren = null;
        if (this.mItems != null) {
            this.mItems.clear();
        }
    }

    /**
     * Search for all items within a given bounds.
     */
    public Collection<T> search(com.google.maps.android.geometry.Bounds searchBounds) {
        final List<T> results = new ArrayList<T>();
        this.search(searchBounds, results);
        return results;
    }

    private void search(com.google.maps.android.geometry.Bounds searchBounds, Collection<T> results) {
        if (!this.mBounds.intersects(searchBounds)){
            return;
        }
        if (this.mChildren != null) {
            for(PointQuadTree<T> quad : this.mChildren) {
                quad.search(searchBounds, results);
            }
        } else if (this.mItems != null) {
            // When this holds, the whole list is taken without testing each point.
            if (searchBounds.contains(this.mBounds)){
                results.addAll(this.mItems);
            } else {
                for (T item : mItems) {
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
    public interface Item {
        Point getPoint();
    }
}
