/*
 * Holds a settings object that Gson fills from the named JSON keys: a location, a provider list,
 * id-to-name maps and several flags. The provider lookups scan `providers` in list order and
 * return the first match, or null when none matches, so `providers` must be set before any of them
 * runs. The agency lookup compares lowercased hosts by suffix in either direction. One shared
 * instance sits in a static field that callers set and read.
 */
package com.gallavo.model;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.http.GenericUrl;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class Configuration {

  private static final String TAG = Configuration.class.getSimpleName();

  @SerializedName("lat")
  public double lat;

  @SerializedName("lng")
  public double lng;

  @SerializedName("providers")
  public ArrayList<Provider> providers;

  @SerializedName("profile_json")
  public Profile profile;

  @SerializedName("ride_types")
  public HashMap<Integer, String> rideTypes;
  
  @SerializedName("transit_vehicle_types")
  public HashMap<Integer, String> transitVehicelTypes;

  @SerializedName("radius")
  public int radius;

  @SerializedName("is_authenticated")
  public boolean isAuthenticated;

  @SerializedName("screen_ads")
  public HashMap<String, Boolean> screenAds;
  
  @SerializedName("taxi_driver")
  public boolean isTaxiDriver;
  
  @SerializedName("car2go_auth")
  public boolean isCar2GoAuth;

  public LatLng getLocation() {
    return new LatLng(lat, lng);
  }

  public void setLocation(LatLng location) {
    setLocation(location.latitude, location.longitude);
  }

  public void setLocation(double latitude, double longitude) {
    lat = latitude;
    lng = longitude;
  }

  /**
   * Matches `type` exactly and case-sensitively against each provider; a null `type` throws
   * instead of returning null.
   */
  public Provider getProvider(String type) {
    Provider found = null;
    for (Provider p : providers) {
      if (type.equals(p.type)) {
        found = p;
        break;
      }
    }
    return found;
  }

  /**
   * The given URL is trimmed and parsed once, outside the try, so a bad input URL is not caught
   * here. Providers without transit data are skipped, and a failure while comparing one provider
   * is logged before the loop moves on.
   */
  public Provider getProviderByAgencyUrl(String agencyUrl) {
    Provider found = null;
    GenericUrl url = new GenericUrl(agencyUrl.trim());
    String host = url.getHost().toLowerCase();
    for (Provider p : providers) {
      if (p.transit == null) continue;

      try {
        if (sameUrl(host, p.transit.url) || sameUrl(host, p.transit.alternateUrl)) {
          found = p;
          break;
        }
      } catch (Exception e) {
        Log.e(TAG, "bad url: " + agencyUrl, e);
      }
    }
    return found;
  }

  /**
   * A provider value that cannot be parsed falls back to its trimmed, lowercased raw text, so a
   * bare host still compares. Suffix matching either way lets a subdomain match its parent: host
   * "a.b.c" matches provider "b.c", and the reverse also matches. An empty or null provider value
   * never matches.
   */
  private boolean sameUrl(String host, String url) {
    boolean same = false;

    if (!TextUtils.isEmpty(url)) {
      String providerHost = null;
      try {
        GenericUrl providerUrl = new GenericUrl(url);
        providerHost = providerUrl.getHost().toLowerCase();
      } catch (Exception e) {
        providerHost = url.trim().toLowerCase();
      }
      Log.d(TAG, host + ", " + providerHost);
      same = (providerHost.endsWith(host) || host.endsWith(providerHost));
    }

    return same;
  }

  /**
   * Counts providers that have both an endpoints object and a query entry inside it.
   */
  public int getQueryableProviderCount() {
    int count = 0;
    for (Provider p : providers) {
      if (p.endpoints != null && p.endpoints.query != null) {
        count += 1;
      }
    }
    return count;
  }

  public ArrayList<Provider> getTransitProviders() {
    ArrayList<Provider> transit = new ArrayList<Provider>();
    for (Provider p : providers) {
      if (p.transit != null) {
        transit.add(p);
      }
    }
    return transit;
  }

  /**
   * Null until `setConfig` runs; `setConfig` stores the reference it is given and replaces any
   * earlier one.
   */
  private static Configuration sConfig;

  public static Configuration getConfig() {
    return sConfig;
  }

  public static void setConfig(Configuration config) {
    sConfig = config;
  }
}
