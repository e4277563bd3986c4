/*
 * Car marker with its own logo that takes its address from the "address" entry of the position
 * details.
 */
package com.gallavo.model.providers.driving;

import com.gallavo.model.providers.DrivingProvider;
import com.ridescoutapp.android.gallavo.R;

/**
 * SilverCarProvider
 *
 * Enables Ride Scout to locate nearby Silver Cars.
 */
public class SilverCarProvider extends DrivingProvider {

    @Override
    public int getIcon() {
        return R.drawable.silvercar_logo;
    }

    @Override
    public String getAddress(){
        // Falls back to the inherited address only when position or details is null; a details map
        // without "address" yields null.
        return position != null && position.details != null ? (String) position.details.get("address") : super.getAddress();
    }
}
