/*
 * Defines the common base for every marker shown on the map. Gson fills its public fields from
 * JSON: the marker and position ids, a nested position with free-form details, provider data with
 * optional "bounce" and price-override text, and a type string. Subclasses supply the icon and
 * transport mode. The is* methods classify a marker by testing which subclass it is, and the
 * expiry, taxi and clustering logic is built on those tests. Equality, ordering and hashing all
 * rest on markerId alone, so two instances with the same id count as one marker.
 */
package com.gallavo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;
import com.gallavo.model.providers.biking.CapitalBikeShareProvider;
import com.gallavo.model.providers.driving.Car2GoProvider;
import com.gallavo.model.providers.driving.MozioProvider;
import com.gallavo.model.providers.driving.SilverCarProvider;
import com.gallavo.model.providers.driving.ZipCarProvider;
import com.gallavo.model.providers.taxi.HailoProvider;
import com.gallavo.model.providers.taxi.SideCarProvider;
import com.gallavo.model.transit.Transit;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.util.Utils;

import java.io.Serializable;
import java.util.HashMap;

public abstract class MapMarker implements Parcelable, ClusterItem, Serializable, Comparable<MapMarker> {
    private static final String TAG = MapMarker.class.getSimpleName();
    private static final long serialVersionUID = -1;
    /**
     * Age limit in milliseconds (two minutes) before an expiring marker counts as stale; it only
     * applies where expires() returns true.
     */
    private static final long DEFAULT_EXPIRATION_TIME = 120000;

    /**
     * Position block of a marker as sent in JSON; its details map is free-form, and getAddress
     * reads an "address" entry from it.
     */
    public static class Position {
        @SerializedName("cache_time")
        public int cache_time;
        @SerializedName("type")
        public String type;
        @SerializedName("lat")
        public double lat;
        @SerializedName("lng")
        public double lng;
        @SerializedName("id")
        public String id;
        @SerializedName("details")
        public HashMap<String, Object> details;
        @SerializedName("annotation")
        public String annotation;
        @SerializedName("html_url")
        public String htmlUrl;
        @SerializedName("radius")
        public double radius;

        public LatLng getLocation() {
            return new LatLng(lat, lng);
        }

        /**
         * A null position is ignored, so the previous coordinates stay in place (0,0 on a freshly
         * created Position).
         */
        public void setLocation(LatLng position) {
            if (position != null) {
                lat = position.latitude;
                lng = position.longitude;
            }
        }
    }

    public static class ProviderData {
        @SerializedName("bounce")
        public Bounce bounce;
        @SerializedName("price_formula")
        public String priceFormula;
        @SerializedName("price")
        public String price;
        @SerializedName("name")
        public String name;
        @SerializedName("id")
        public long id;
        @SerializedName("android_namespace")
        public String androidNamespace;
        @SerializedName("ios_namespace")
        public String iosNamespace;
        @SerializedName("android_download")
        public String androidDownload;
        @SerializedName("ios_download")
        public String iosDownload;
        @SerializedName("active")
        public boolean active;
        @SerializedName("show_on_map")
        public boolean showOnMap;
        @SerializedName("price_override")
        public String priceOverride;
        @SerializedName("provider_color")
        public String providerColor;

        /**
         * A bounce only counts when it has a non-empty description; a bounce object with only a
         * banner or background still returns false.
         */
        public boolean hasBounce() {
            return bounce != null && !TextUtils.isEmpty(bounce.bounceDescription);
        }
    }

    public static class Bounce {
        @SerializedName("fully_integrated")
        public boolean fullyIntegrated;
        @SerializedName("header_banner")
        public String headerBanner;
        @SerializedName("bounce_background")
        public String bounceBackground;
        @SerializedName("bounce_description")
        public String bounceDescription;

    }

    @SerializedName("marker_id")
    public String markerId;

    @SerializedName("position_id")
    public String positionId;

    @SerializedName("position")
    public Position position;

    @SerializedName("provider_id")
    public String provider_id;

    @SerializedName("provider")
    public ProviderData providerData;

    @SerializedName("type")
    public String type;

    protected String mAddress;
    protected Provider mProvider;
    /**
     * Stamped in the constructor and compared against the current time by isExpired.
     */
    private long mCreationTime;


    public MapMarker() {
        mCreationTime = System.currentTimeMillis();
    }

    public boolean hasAction() {
        return providerData != null && providerData.hasBounce();
    }

    /**
     * Both this marker and the other must have a non-null position; the distance comes straight
     * from Utils.haversine on the two coordinate pairs.
     */
    public double distanceFrom(MapMarker other) {
        return Utils.haversine(position.lat, position.lng, other.position.lat, other.position.lng);
    }


    public Provider getProvider() {
        return mProvider;
    }

    public void setProvider(Provider provider) {
        mProvider = provider;
    }

    /**
     * Converts a loosely typed JSON value to int: Double and Float are truncated toward zero (3.9
     * gives 3, -2.7 gives -2), Integer is unboxed, and anything else is parsed from its toString.
     * A null, a non-numeric string, or a Long beyond int range makes that parse throw, and the
     * catch leaves the result at 0.
     */
    protected int asInt(Object aValue) {
        int value = 0;
        if (aValue instanceof Double) {
            value = ((Double) aValue).intValue();
        }
        else if (aValue instanceof Float) {
            value = ((Float) aValue).intValue();
        }
        else if (aValue instanceof Integer) {
            value = (Integer) aValue;
        }
        else {
            try {
                value = Integer.parseInt(aValue.toString());
            }
            catch (Exception ex) {
            }
        }
        return value;
    }

    /**
     * Strings are returned as they are; any other value is turned into its toString form.
     */
    protected String asString(Object aValue) {
        String value = null;
        if (aValue instanceof String) {
            value = (String) aValue;
        }
        else {
            value = aValue.toString();
        }
        return value;
    }

    /**
     * True only for Car2Go and SideCar markers whose age is strictly over 120000 ms. A marker
     * created at time t is still fresh at t+120000 and expired at t+120001.
     */
    public boolean isExpired() {
        return expires() && (System.currentTimeMillis() - mCreationTime > DEFAULT_EXPIRATION_TIME);
    }

    public boolean expires() {
        return isCar2Go() || isSideCar();
    }

    @Override
    public String toString() {
        return getId();
    }

    @Override
    public LatLng getPosition() {
        // Position used by map clustering; it is null when no position block was set.
        return position == null ? null : position.getLocation();
    }

    public String getId() {
        return markerId;
    }

    public boolean isTaxi() {
        // The taxi group counts SilverCar and Mozio markers as well as Hailo and SideCar, so all
        // four get taxi handling.
        return isHailo() || isSideCar() || isSilverCar() || isMozio();
    }

    public String getType() {
        return type;
    }

    public String getProviderColor() {
        return providerData != null ? providerData.providerColor : null;
    }

    public abstract int getIcon();

    @Override
    public boolean equals(Object aOther) {
        // Equality uses markerId only, so a marker with a null id is never equal to anything, not
        // even to itself.
        return markerId != null && aOther != null && markerId.equals(((MapMarker) aOther).markerId);
    }

    @Override
    public int compareTo(MapMarker aOther) {
        // Orders by markerId. A null argument sorts before this marker, and a null id sorts before
        // any non-null id. Two null ids compare as 0, even though equals treats such markers as
        // different.
        return aOther == null ? 1 : (markerId == null && aOther.markerId == null) ? 0 : (markerId == null ? -1 : aOther.markerId == null ? 1 : markerId.compareTo(aOther.markerId));
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so equal markers land in the same hash bucket;
        // a null id hashes to 0.
        return getId() != null ? getId().hashCode() : 0;
    }

    public boolean isTransit() {
        return this instanceof Transit;
    }

    public boolean isCapitalBikeShare() {return this instanceof CapitalBikeShareProvider;}

    public boolean isCar2Go() {
        return this instanceof Car2GoProvider;
    }

    public boolean isSideCar() {
        return this instanceof SideCarProvider;
    }

    public boolean isHailo() {
        return this instanceof HailoProvider;
    }

    public boolean isSilverCar() {
        return this instanceof SilverCarProvider;
    }

    public boolean isMozio() {
        return this instanceof MozioProvider;
    }

    public boolean isZipCar() {
        return this instanceof ZipCarProvider;
    }

    public String getAddress() {
        // Prefers an "address" entry from the server's position details and falls back to the
        // locally set mAddress. The cast assumes that entry is a String.
        return position != null && position.details != null && position.details.get("address") != null ? (String) position.details.get("address") : mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getDisplayName() {
        return providerData != null && providerData.name != null ? providerData.name : "";
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Creates the Position block on first use, so markers built in code, such as generic ones, can
     * get a location without any JSON.
     */
    public void setPosition(LatLng aPosition) {
        if (position == null) {
            position = new Position();
        }
        position.setLocation(aPosition);
    }

    public boolean hasPriceOverride() {
        return providerData != null && !TextUtils.isEmpty(providerData.priceOverride);
    }

    public String getPriceOverride() {
        return providerData != null ? providerData.priceOverride : null;
    }

    public void setMarkerId(String id) {
        this.markerId = id;
    }

    public boolean isGeneric() {
        return this instanceof GenericMarker;
    }

    public boolean isStart() {
        return false;
    }

    public boolean isEnd() {
        return false;
    }

    /**
     * The factory methods below build local markers that do not come from the server; the start
     * and end markers carry the ids "start" and "end".
     */
    public static MapMarker createGenericMarker(String aId, LatLng aPosition) {
        return new GenericMarker(aId, aPosition);
    }

    public static MapMarker createStartMarker() {
        return new StartEndMarker("start");
    }

    public static MapMarker createEndMarker() {
        return new StartEndMarker("end");
    }

    public abstract TransportMode getTransportMode();

    public static final Parcelable.Creator<MapMarker> CREATOR = new Parcelable.Creator<MapMarker>() {

        @Override
        public MapMarker createFromParcel(Parcel source) {
            return null;
        }

        @Override
        public MapMarker[] newArray(int size) {
            return new MapMarker[0];
        }
    };

    @Override
    public void writeToParcel(Parcel aDest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
