package com.gallavo.model.providers.driving;

import com.gallavo.model.providers.DrivingProvider;
import com.ridescoutapp.android.gallavo.R;

/**
 * Service class to wrap the results from mozio.
 */
public class MozioProvider extends DrivingProvider {

    /**
     * Overrides only the icon.
     */
    @Override
    public int getIcon() {
        return R.drawable.mozio;
    }
}
