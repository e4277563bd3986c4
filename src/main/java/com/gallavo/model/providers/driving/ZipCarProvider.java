/*
 * Car marker that uses the driving icon and shows the "description" entry of the position details
 * as its address.
 */
package com.gallavo.model.providers.driving;

import com.gallavo.model.providers.DrivingProvider;

/**
 * Enables Ride Scout to locate nearby ZipCars.
 */
public class ZipCarProvider extends DrivingProvider {

    public ZipCarProvider(){

    }

    @Override
    public String getAddress(){
         // The inherited address is used only when position or details is null.
         return position != null && position.details != null ? (String) position.details.get("description") : super.getAddress();
    }

}
