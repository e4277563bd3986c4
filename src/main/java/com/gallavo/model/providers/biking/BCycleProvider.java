/*
 * Bike-share marker that keeps all of BikingProvider's station logic and swaps in only its own
 * icon.
 */
package com.gallavo.model.providers.biking;

import com.gallavo.model.providers.BikingProvider;
import com.ridescoutapp.android.gallavo.R;

public class BCycleProvider extends BikingProvider {

    @Override
    public int getIcon() {
        return R.drawable.bcycle;
    }
}
