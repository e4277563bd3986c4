/*
 * Taxi marker that inherits the taxi mode and icon unchanged.
 */
package com.gallavo.model.providers.taxi;

import com.gallavo.model.providers.TaxiProvider;

/**
 * Hailo Provider
 */
public class HailoProvider extends TaxiProvider {

    public HailoProvider(){

    }
}
