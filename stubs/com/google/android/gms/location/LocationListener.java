// Stand-in for Google Play services' location LocationListener (Play services is not available
// here): hears of new location fixes requested through LocationClient.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
