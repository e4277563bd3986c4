/*
 * Shows MapMarker items on a Google map through the maps-utils ClusterManager, so that nearby
 * markers of the same listed transport mode can merge into one cluster icon. add records each
 * MapMarker in mMarkers and passes it to the cluster manager. ClusterAlgorithm sorts items into
 * one distance-based algorithm per mode, and MapMarkerRenderer decides when a group is drawn as a
 * cluster and builds every icon. When a single item is drawn, onClusterItemRendered stores the
 * resulting Marker in that item's mMarkers record, which links a MapMarker to its Marker on the
 * map. clear empties mMarkers and the cluster manager's items together.
 */
package com.gallavo.rider.ui.map;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.providers.driving.Car2GoProvider;
import com.gallavo.rider.controllers.Car2GoController;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.ui.widgets.MultiDrawable;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MarkerRenderer extends BaseRenderer {

    /**
     * Maps each MapMarker passed to add to its MarkerData record. Lookups use the key's own equals
     * and hashCode, not MarkerData.equals.
     */
    private HashMap<MapMarker, MarkerData> mMarkers = new HashMap<>();
    /**
     * Owns the items to be clustered and draws them through the ClusterAlgorithm and
     * MapMarkerRenderer set in the constructor.
     */
    private com.google.maps.android.clustering.ClusterManager<MapMarker> mClusterManager;

    public MarkerRenderer (Context context, com.google.android.gms.maps.GoogleMap map) {
        super (context, map);
        mClusterManager = new com.google.maps.android.clustering.ClusterManager<MapMarker>(context, map);
        // Replaces the library's default algorithm, so markers of different listed modes are never
        // grouped together.
        mClusterManager.setAlgorithm (new ClusterAlgorithm());
        // The context must be an Activity, because MapMarkerRenderer casts it to Activity to get a
        // layout inflater.
        mClusterManager.setRenderer (new MapMarkerRenderer (context, map, mClusterManager));
    }

    /**
     * Does nothing. Drawing is left to the cluster manager and its MapMarkerRenderer.
     */
    @Override
    public void render ()
    {
    }

    @Override
    public void clear ()
    {
        // Both collections are cleared together, so no record outlives its item in the cluster
        // manager.
        mMarkers.clear ();
        mClusterManager.clearItems ();
    }

    /**
     * Only the first add of a marker creates a record, so adding an equal marker again keeps the
     * existing record and any Marker already stored in it. addItem is still called each time, even
     * when the record already existed.
     */
    public void add (MapMarker marker)
    {
        if (mMarkers.get (marker) == null)
        {
            mMarkers.put (marker, new MarkerData (marker, null, null));
        }
        mClusterManager.addItem (marker);
    }

    /**
     * Links a MapMarker to the Marker value rendered for it. Entries made by add start with mMarker and
     * mMarkerOptions null, and onClusterItemRendered fills in mMarker.
     */
    class MarkerData
    {
        MapMarker mMapMarker;
        Marker mMarker;
        MarkerOptions mMarkerOptions;

        MarkerData (MapMarker mm, Marker m, MarkerOptions mo)
        {
            mMapMarker = mm;
            mMarker = m;
            mMarkerOptions = mo;
        }

        /**
         * Matches either the wrapped MapMarker or, once set, the stored Marker value, so a record can
         * be found from either side. Any other argument falls back to identity.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof MapMarker)
            {
                return mMapMarker.equals (obj);
            }
            else if ((obj instanceof Marker) && (mMarker != null))
            {
                return mMarker.equals (obj);
            }
            else
            {
                return super.equals(obj);
            }
        }
    }

    /**
     * Tells the cluster manager how to draw MapMarkers. Single items get a title and a provider
     * icon, and a group becomes a cluster only when it is not walking and the zoom is below 18. A
     * cluster icon combines up to four provider pictures with the item count, and each rendered
     * Marker is recorded back into mMarkers.
     */
    class MapMarkerRenderer extends DefaultClusterRenderer<MapMarker>
    {
        /**
         * One generator is reused for every cluster icon. Its content view is the multi_mapicon
         * layout set in the constructor.
         */
        private final com.google.maps.android.ui.IconGenerator mClusterIconGenerator =
                new com.google.maps.android.ui.IconGenerator(mContext);
        /**
         * The image view inside multi_mapicon. onBeforeClusterRendered sets its drawable before
         * makeIcon draws the view.
         */
        private final ImageView mClusterImageView;

        MapMarkerRenderer (Context context, com.google.android.gms.maps.GoogleMap map,
                    com.google.maps.android.clustering.ClusterManager<MapMarker> clusterManager)
        {
            super (context, map, clusterManager);

            // Throws ClassCastException if the context is not an Activity.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            View multiProfile = inflater.inflate(R.layout.multi_mapicon, null);
            mClusterIconGenerator.setContentView (multiProfile);
            mClusterIconGenerator.setContentPadding (2, 2, 2, 2);

            mClusterImageView = (ImageView) multiProfile.findViewById(R.id.image);
        }


        /**
         * Starts at 0, so until setZoom is called every group of two or more non-walking markers
         * renders as a cluster.
         */
        private float mZoom = 0.0f;
        public void setZoom (float zoom)
        {
            mZoom = zoom;
        }

        @Override
        protected void onBeforeClusterItemRendered(MapMarker marker, MarkerOptions options)
        {

            // A title is set only when providerData and its name are both non-null. Otherwise the
            // options keep no title.
            String text = null;
            if ((marker.providerData != null) && (marker.providerData.name != null))
            {
                text = marker.providerData.name;
            }

            // The anchor (0.5, 0.5) centres the icon on the marker's position.
            options.position(marker.getPosition()).anchor(0.5f, 0.5f);

            if (text != null)
            {
                options.title(text);
            }

            // When getDescriptor returns null, no icon is set and the map draws its default
            // marker.
            com.google.android.gms.maps.model.BitmapDescriptor descriptor = getDescriptor(marker);
            if (descriptor != null)
                options.icon(descriptor);
        }

        @Override
        protected boolean shouldRenderAsCluster(com.google.maps.android.clustering.Cluster<MapMarker> cluster)
        {
            // Walking markers are never clustered; others cluster only below zoom 18
            int size = cluster.getSize();
            if (size > 0)
            {
                // Only the first item returned by the iterator is checked. Walking markers share
                // mOthers with any unlisted mode, so the mode of a mixed group depends on that
                // first item.
                MapMarker marker = cluster.getItems().iterator().next();
                if (marker.getTransportMode() == TransportMode.WALKING)
                    return false;
            }

            // Example: three driving items at zoom 15 give true. At zoom 18, or with a single item
            // at any zoom, the result is false.
            if ((size > 1) && (mZoom < 18.0f))
                return true;
            else
                return false;
        }

        @Override
        protected void onBeforeClusterRendered(com.google.maps.android.clustering.Cluster<MapMarker> cluster,
                                               MarkerOptions markerOptions)
        {
            // Draw the icons of distinct providers in the cluster.
            List<Drawable> profilePhotos = new ArrayList<>(Math.min(4, cluster.getSize()));
            // The icon size is 24 density-independent pixels converted to pixels. At density 2.0
            // this gives 48 by 48.
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            int width = (int) (24 * dm.density);
            int height = (int) (24 * dm.density);

            // Holds the first marker seen for each provider, so a provider adds at most one
            // picture. A provider is recorded even when it has no drawable, so its later markers
            // add nothing either. A null provider counts as one key.
            HashMap<Provider, MapMarker> firstMarkerByProvider = new HashMap<>();
            for (MapMarker mm : cluster.getItems())
            {
                // Draw 4 at most.
                if (profilePhotos.size() == 4) break;

                if (firstMarkerByProvider.get(mm.getProvider()) == null)
                {
                    firstMarkerByProvider.put (mm.getProvider(), mm);
                    Drawable drawable = getDrawable (mm);
                    // A provider with neither a map icon nor an icon resource adds no picture.
                    if (drawable == null) continue;
                    drawable.setBounds(0, 0, width, height);
                    profilePhotos.add(drawable);
                }
            }
            // profilePhotos may be empty when no provider in the cluster yields a picture.
            MultiDrawable multiDrawable = new MultiDrawable(profilePhotos);
            multiDrawable.setBounds(0, 0, width, height);

            mClusterImageView.setImageDrawable(multiDrawable);
            // The label is the total item count, for example "7" for seven items, even when fewer
            // than four pictures are shown.
            Bitmap icon = mClusterIconGenerator.makeIcon (String.valueOf(cluster.getSize()));
            markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(icon));
        }

        /**
         * Records the Marker only for MapMarkers that went through add. Items without a record are
         * ignored.
         */
        @Override
        protected void onClusterItemRendered (MapMarker mapMarker, Marker marker)
        {
            super.onClusterItemRendered (mapMarker, marker);

            /* if this marker was found, update the map marker associated with it*/
            MarkerData md = mMarkers.get (mapMarker);
            if (md != null)
            {
                md.mMarker = marker;
            }
        }

        /**
         * Picks the picture for one marker as a Drawable. The walking icon is swapped for its
         * small variant. A Car2GoProvider with a position that its controller reports as booked
         * switches to car2go_active and prefers the provider's active bitmap. After that, the
         * order is the provider's map icon, then the resource id. If the resource id is 0, the
         * result is null.
         */
        Drawable getDrawable (MapMarker marker)
        {
            Drawable drawable = null;
            boolean useActive = false;

            int resId = marker.getIcon();
            if (resId == R.drawable.ic_102_walk_icon)
                resId = R.drawable.ic_102_walk_icon_small;

            // Each call asks Car2GoController.getInstance, with the activity and the location
            // name, whether this marker is booked.
            if ((marker instanceof Car2GoProvider) && (marker.position != null))
            {
                String carId = ((Car2GoProvider) marker).getLocationName();
                Car2GoController ctl = Car2GoController.getInstance((Activity) mContext, carId);
                if (ctl.isBooked (marker))
                {
                    resId = R.drawable.car2go_active;
                    useActive = true;
                }
            }

            Resources res = mContext.getResources();
            try
            {
                Provider p = marker.getProvider();
                // The active bitmap is used only when the marker is booked. Otherwise the
                // provider's map icon comes first.
                if (useActive && (p != null) && (p.iconActiveBitmap != null))
                {
                    drawable = new BitmapDrawable (res, p.iconActiveBitmap);
                }
                else if ((p != null) && (p.mapIcon) != null)
                {
                    drawable = new BitmapDrawable (res, p.mapIcon);
                }
                else if (resId != 0)
                {
                    drawable = res.getDrawable(resId);
                }
            }
            catch (Exception ex)
            {
                // If a lookup throws, only the resource id is tried, so a picture can still be
                // found when reading the provider fails.
                if (resId != 0)
                {
                    drawable = res.getDrawable(resId);
                }
            }
            return drawable;
        }

        /**
         * Makes the same choice as getDrawable, in the same order and with the same exception
         * fallback, but returns a BitmapDescriptor for single markers. If the rules in one method
         * change, the other must change too, or single markers and cluster icons will differ.
         */
        com.google.android.gms.maps.model.BitmapDescriptor getDescriptor (MapMarker marker)
        {
            com.google.android.gms.maps.model.BitmapDescriptor bmd = null;
            boolean useActive = false;

            int resId = marker.getIcon();
            if (resId == R.drawable.ic_102_walk_icon)
                resId = R.drawable.ic_102_walk_icon_small;

            if ((marker instanceof Car2GoProvider) && (marker.position != null))
            {
                String carId = ((Car2GoProvider) marker).getLocationName();
                Car2GoController ctl = Car2GoController.getInstance((Activity) mContext, carId);
                if (ctl.isBooked (marker))
                {
                    resId = R.drawable.car2go_active;
                    useActive = true;
                }
            }

            try
            {
                Provider p = marker.getProvider();
                if (useActive && (p != null) && (p.iconActiveBitmap != null))
                {
                    bmd = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(p.iconActiveBitmap);
                }
                else if ((p != null) && (p.mapIcon) != null)
                {
                    bmd = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(p.mapIcon);
                }
                else if (resId != 0)
                {
                    bmd = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(resId);
                }
            }
            catch (Exception ex)
            {
                if (resId != 0)
                {
                    bmd = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(resId);
                }
            }
            return bmd;
        }
    }

    /**
     * One NonHierarchicalDistanceBasedAlgorithm per listed transport mode, so markers of different listed modes
     * never share a cluster. WALKING and every other unlisted mode, null included, share mOthers.
     */
    class ClusterAlgorithm implements com.google.maps.android.clustering.algo.Algorithm<MapMarker>
    {
        HashMap<TransportMode, NonHierarchicalDistanceBasedAlgorithm<MapMarker>> mAlgorithms = new HashMap<>();
        NonHierarchicalDistanceBasedAlgorithm<MapMarker> mOthers;

        ClusterAlgorithm()
        {
            mAlgorithms.put (TransportMode.DRIVING,   new NonHierarchicalDistanceBasedAlgorithm<MapMarker>());
            mAlgorithms.put (TransportMode.BIKING,    new NonHierarchicalDistanceBasedAlgorithm<MapMarker>());
            mAlgorithms.put (TransportMode.TRANSIT,   new NonHierarchicalDistanceBasedAlgorithm<MapMarker>());
            mAlgorithms.put (TransportMode.PARKING,   new NonHierarchicalDistanceBasedAlgorithm<MapMarker>());
            mAlgorithms.put (TransportMode.RIDESHARE, new NonHierarchicalDistanceBasedAlgorithm<MapMarker>());
            mAlgorithms.put (TransportMode.TAXI,      new NonHierarchicalDistanceBasedAlgorithm<MapMarker>());
            mOthers = new NonHierarchicalDistanceBasedAlgorithm<MapMarker>();
        }

        @Override
        public void addItem(MapMarker mapMarker)
        {
            try
            {
                // get returns null for WALKING, for null and for any other unlisted mode, and the
                // NullPointerException that follows sends the marker to mOthers.
                mAlgorithms.get(mapMarker.getTransportMode()).addItem(mapMarker);
            }
            catch (NullPointerException ex)
            {
                mOthers.addItem (mapMarker);
            }

        }

        @Override
        public void addItems(Collection<MapMarker> mapMarkers)
        {
            for (MapMarker marker : mapMarkers)
            {
                try
                {
                    // Each marker is routed on its own, so one unlisted mode does not stop the
                    // rest of the loop.
                    mAlgorithms.get(marker.getTransportMode()).addItem(marker);
                }
                catch (NullPointerException ex)
                {
                    mOthers.addItem(marker);
                }
            }
        }

        @Override
        public void clearItems()
        {
            for (NonHierarchicalDistanceBasedAlgorithm<MapMarker> algorithm : mAlgorithms.values())
            {
                algorithm.clearItems();
            }
            // mOthers is not stored in mAlgorithms, so it is cleared separately.
            mOthers.clearItems();
        }

        @Override
        public void removeItem(MapMarker mapMarker)
        {
            try
            {
                // The lookup here must match the one used in addItem. A marker has to report the
                // same mode it had when it was added, or the wrong algorithm is asked to remove
                // it.
                mAlgorithms.get(mapMarker.getTransportMode()).removeItem(mapMarker);
            }
            catch (NullPointerException ex)
            {
                mOthers.removeItem (mapMarker);
            }
        }

        @Override
        public Set<? extends com.google.maps.android.clustering.Cluster<MapMarker>> getClusters(double zoom)
        {
            // Collects the clusters in a HashSet.
            Set<com.google.maps.android.clustering.Cluster<MapMarker>> results = new HashSet<
                    com.google.maps.android.clustering.Cluster<MapMarker>>();

            // Merges the clusters of every per-mode algorithm with those of mOthers. zoom is passed
            // through unchanged.
            for (NonHierarchicalDistanceBasedAlgorithm<MapMarker> algorithm : mAlgorithms.values())
            {
                results.addAll (algorithm.getClusters (zoom));
            }
            results.addAll (mOthers.getClusters (zoom));
            return results;
        }

        @Override
        public Collection<MapMarker> getItems()
        {
            // Items are listed from the per-mode algorithms in HashMap iteration order, then from
            // mOthers.
            List<MapMarker> items = new ArrayList<MapMarker>();
            for (NonHierarchicalDistanceBasedAlgorithm<MapMarker> algorithm : mAlgorithms.values())
            {
                items.addAll (algorithm.getItems());
            }
            items.addAll (mOthers.getItems());
            return items;
        }
    }

}
