package com.gallavo.util;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.api.response.ProvidersResponse;
import com.gallavo.model.Configuration;
import com.gallavo.model.MapMarker;
import com.gallavo.rider.events.DataLoadedEvent;

import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    private static final double EARTH_RADIUS_KM = 6371.0;

    private Utils() {
    }

    /**
     * Great-circle distance in kilometers.
     */
    public static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double haversine(LatLng a, LatLng b) {
        return haversine(a.latitude, a.longitude, b.latitude, b.longitude);
    }

    /**
     * A marker without a position counts as infinitely far away, so proximity checks fail for it.
     */
    public static double haversine(MapMarker a, MapMarker b) {
        if (a.position == null || b.position == null) {
            return Double.MAX_VALUE;
        }
        return haversine(a.position.lat, a.position.lng, b.position.lat, b.position.lng);
    }

    public static double haversine(CameraPosition position, Marker marker) {
        return haversine(position.target, marker.getPosition());
    }

    /**
     * Loads the providers around target and posts them as a DataLoadedEvent. The callback runs
     * after the post, and also after a failed request, so a waiting caller always continues.
     */
    public static void getMarkersNearTarget(LatLng target, Integer[] driveTypes, final AsyncCallback cb) {
        GallaVoApi2.getProviders(target.latitude, target.longitude, 1000, driveTypes,
                new Callback<ProvidersResponse>() {

                    @Override
                    public void success(ProvidersResponse result, Response response) {
                        BusProvider.getInstance().post(
                                new DataLoadedEvent<MapMarker>(MapMarker.class,
                                        result.getList(Configuration.getConfig())));
                        if (cb != null) {
                            cb.call();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(TAG, "error: " + error);
                        if (cb != null) {
                            cb.call();
                        }
                    }
                }, 0, 1000);
    }

    /**
     * Returns the address lines joined with ", ", or null when nothing is found.
     */
    public static String getAddress(Context ctx, LatLng position) {
        if (position == null) {
            return null;
        }
        try {
            Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(address.getAddressLine(i));
            }
            return buf.toString();
        } catch (Exception e) {
            Log.d(TAG, "geocoding failed: ", e);
            return null;
        }
    }

    /**
     * Perceived brightness of the color, from 0 (black) to 255 (white).
     */
    public static int luminosity(int color) {
        return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    }

    /**
     * HMAC-SHA1 of data, encoded as URL-safe Base64.
     */
    public static String signHmacSha1(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] signature = mac.doFinal(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Lowercases the text and replaces every run of other characters than a-z and 0-9 with one
     * '-', e.g. "Main St. / 5th" gives "main-st-5th".
     */
    public static String toSlug(String text) {
        String slug = text.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
        int start = slug.startsWith("-") ? 1 : 0;
        int end = slug.endsWith("-") && slug.length() > start ? slug.length() - 1 : slug.length();
        return slug.substring(start, end);
    }
}
