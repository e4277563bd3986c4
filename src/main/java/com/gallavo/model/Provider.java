/*
 * Describes one transport provider from the server's configuration: its name, type, ride type,
 * endpoints, pricing and optional transit agency data. It tracks whether its two icons have
 * loaded, using bit flags that are only ever added. It also picks which MapMarker subclass should
 * model its markers: first by looking up the type in a static registry, then by falling back on
 * the numeric ride type. Equality and hashing use the provider id only.
 */
package com.gallavo.model;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.gallavo.model.providers.BikingProvider;
import com.gallavo.model.providers.DrivingProvider;
import com.gallavo.model.providers.ParkingProvider;
import com.gallavo.model.providers.RideShareProvider;
import com.gallavo.model.providers.ScooterProvider;
import com.gallavo.model.providers.TaxiProvider;
import com.gallavo.model.providers.biking.BCycleProvider;
import com.gallavo.model.providers.biking.BayAreaBikeshareProvider;
import com.gallavo.model.providers.biking.CapitalBikeShareProvider;
import com.gallavo.model.providers.driving.Car2GoProvider;
import com.gallavo.model.providers.driving.MozioProvider;
import com.gallavo.model.providers.driving.SilverCarProvider;
import com.gallavo.model.providers.driving.ZipCarProvider;
import com.gallavo.model.providers.taxi.HailoProvider;
import com.gallavo.model.providers.taxi.SideCarProvider;
import com.gallavo.rider.data.TransportMode;

import java.util.HashMap;

public class Provider {

    private static final String TAG = Provider.class.getSimpleName();

    @SerializedName("icon")
    public String icon;

    @SerializedName("icon_active")
    public String iconActive;

    @SerializedName("name")
    public String name;

    @SerializedName("price_formula")
    public String priceFormula;

    @SerializedName("active")
    public boolean active;

    @SerializedName("cache")
    public boolean cache;

    @SerializedName("id")
    public String id;

    @SerializedName("type")
    public String type;

    @SerializedName("cache_time")
    public int cacheTime;

    @SerializedName("show_on_map")
    public boolean showOnMap;

    @SerializedName("endpoints")
    public Endpoint endpoints;

    @SerializedName("price_override")
    public String priceOverride;

    @SerializedName("ride_type")
    public int rideType;

    @SerializedName("travel_mode")
    public String travelMode;

    @SerializedName("transit")
    public Transit transit;

    /**
     * Icons are set after loading through setIconBitmap and setMapIcon, which also record the load
     * result. MarkerCollection draws cluster pins from mapIcon.
     */
    public Bitmap iconActiveBitmap;
    public Bitmap iconBitmap;
    public Bitmap mapIcon;

    /**
     * Bit flags set by setLoaded; bits are OR'ed in and never cleared, so a success and an error
     * for the same icon can both be set.
     */
    private int mLoadedState;
    private static int LOADED_BITMAP = 1;
    private static int LOADED_BITMAP_ERROR = 2;
    private static int LOADED_MAPICON = 4;
    private static int LOADED_MAPICON_ERROR = 8;


    public void setIconBitmap(Bitmap aBitmap) {
        iconBitmap = aBitmap;
        setLoaded(iconBitmap == null ? LOADED_BITMAP_ERROR : LOADED_BITMAP);
    }

    public void setMapIcon(Bitmap aBitmap) {
        mapIcon = aBitmap;
        setLoaded(mapIcon == null ? LOADED_MAPICON_ERROR : LOADED_MAPICON);
    }

    public synchronized void setLoaded(int aState) {
        mLoadedState |= aState;
    }

    public boolean hasLoadedSuccessfully() {
        return (mLoadedState & LOADED_BITMAP) != 0 && (mLoadedState & LOADED_MAPICON) != 0;
    }

    public boolean hasLoadedWithError() {
        // Counts as failed only when both icons failed; one icon failing alone makes this false.
        return (mLoadedState & LOADED_BITMAP_ERROR) != 0 && (mLoadedState & LOADED_MAPICON_ERROR) != 0;
    }

    /**
     * A mixed result gives false. For example, a good icon plus a failed map icon makes the state
     * 1|8 = 9, which has neither 1 and 4 together nor 2 and 8 together.
     */
    public boolean hasLoaded() {
        return hasLoadedSuccessfully() || hasLoadedWithError();
    }

    public String getName() {
        // Falls back to the type string when the name is null or empty, so toString may show a
        // type such as "car2go".
        return !TextUtils.isEmpty(name) ? name : type;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Providers are the same provider when their ids match, so a refreshed config keeps one of each.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Provider && id != null && id.equals(((Provider) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public boolean isTransit() {
        // Needs both the "transit" travel mode and a transit block; either one alone returns
        // false.
        return "transit".equals(travelMode) && transit != null;
    }

    public TransportMode getTransportMode() {
        TransportMode mode = null;
        // Ride types 0 to 5 map to transit, driving, taxi, parking, biking and rideshare; any
        // other value returns null.
        switch (rideType) {
            case 0: {
                mode = TransportMode.TRANSIT;
                break;
            }
            case 1: {
                mode = TransportMode.DRIVING;
                break;
            }
            case 2: {
                mode = TransportMode.TAXI;
                break;
            }
            case 3: {
                mode = TransportMode.PARKING;
                break;
            }
            case 4: {
                mode = TransportMode.BIKING;
                break;
            }
            case 5: {
                mode = TransportMode.RIDESHARE;
                break;
            }
        }
        return mode;
    }

    public static class Transit {
        @SerializedName("vehicle_type")
        public int[] vehicleTypes;
        @SerializedName("agency_url")
        public String url;
        @SerializedName("alternative_agency_url")
        public String alternateUrl;
    }

    public static class Bounce {
        @SerializedName("fully_integrated")
        public boolean fullyIntegrated;
        @SerializedName("has_header_banner")
        public boolean hasHeaderBanner;
        @SerializedName("header_banner")
        public String headerBanner;
        @SerializedName("bounce_background")
        public String background;
        @SerializedName("bounce_description")
        public String description;
    }

    public static class Endpoint {
        @SerializedName("markers")
        public String markers;
        @SerializedName("query")
        public String query;
    }

    /**
     * Maps the type string to a model class. Both "taxi" and "taxi-atx" use TaxiProvider, and a
     * type not listed here falls back on the ride type in getModel.
     */
    private static final HashMap<String, Class> REGISTRY = new HashMap<String, Class>();
    static {
        REGISTRY.put("car2go", Car2GoProvider.class);
        REGISTRY.put("capital-bike-share", CapitalBikeShareProvider.class);
        REGISTRY.put("mozio", MozioProvider.class);
        REGISTRY.put("bay-area-bikeshare", BayAreaBikeshareProvider.class);
        REGISTRY.put("hailo", HailoProvider.class);
        REGISTRY.put("parking-panda", ParkingProvider.class);
        REGISTRY.put("silvercar", SilverCarProvider.class);
        REGISTRY.put("sidecar", SideCarProvider.class);
        REGISTRY.put("bcycle", BCycleProvider.class);
        REGISTRY.put("scoot", ScooterProvider.class);
        REGISTRY.put("zipcar", ZipCarProvider.class);
        REGISTRY.put("taxi", TaxiProvider.class);
        REGISTRY.put("taxi-atx", TaxiProvider.class);
        REGISTRY.put("spokefly", BikingProvider.class);

    }

    public Class<? extends MapMarker> getModel() {
        // HashMap accepts a null key, so a provider with no type reaches the ride-type fallback
        // without an exception.
        Class<? extends MapMarker> modelClass = REGISTRY.get(type);
        if (modelClass == null) {
            // transit providers are not expected to be in the registry
            if (rideType != 0) {
                // Ride type 0 (transit) is left out of the log because transit providers always
                // rely on this fallback.
                Log.e(TAG, "Need entry in registry for " + type);
            }
            switch (rideType) {
                case 0: {
                    // The full package name is required because the nested Provider.Transit class
                    // hides the transit marker class of the same simple name.
                    modelClass = com.gallavo.model.transit.Transit.class;
                    break;
                }
                case 1: {
                    modelClass = DrivingProvider.class;
                    break;
                }
                case 2: {
                    modelClass = TaxiProvider.class;
                    break;
                }
                case 3: {
                    modelClass = ParkingProvider.class;
                    break;
                }
                case 4: {
                    modelClass = BikingProvider.class;
                    break;
                }
                // A ride type outside 0 to 5 with no registry entry makes getModel return null.
                case 5: {
                    modelClass = RideShareProvider.class;
                    break;
                }
            }
        }
        return modelClass;
    }
}
