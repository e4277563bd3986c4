package com.gallavo.model.providers.biking;

import com.gallavo.model.providers.BikingProvider;

/**
 * Inherits both the icon and the parsing from BikingProvider.
 */
public class BayAreaBikeshareProvider extends BikingProvider {
    /**
     * So far this implementation of the BikingProvider is essentially the same
     */
}
