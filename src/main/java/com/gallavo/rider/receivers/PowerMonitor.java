package com.gallavo.rider.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for power status changes
 * 
 * Use this with a listener for immediate notification of low powed situations, else querying current 
 * values in reponse to a UI event is fine.
 *
 */
public class PowerMonitor extends BroadcastReceiver {
	
	/**
	 * Custom listener
	 */
	public interface Listener {		
		/**
		 * Called from onReceive on the main thread after every broadcast this receiver gets.
		 */
		public void onPowerStateChange();
	}
	
    /**
     * Is battery discharing 
     */
	private boolean mIsDischarging;
	
	/**
	 * Is battery low
	 */
	private boolean mIsBatteryLow;
	
	/**
	 * Listener
	 * @see Listener
	 */
	private Listener mListener;
	
	/**
	 * @return true if battery is discharging
	 */
	public boolean isDischarging() {
		return mIsDischarging;
	}
	
	/**
	 * @return true if battery is low
	 */
	public boolean isBatteryLow() {
		return mIsBatteryLow;
	}
	
	/**
	 * Set listener for notifications
	 * @param listener
	 */
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // State comes only from these broadcasts. Both flags stay false until a matching one
        // arrives.
        if (Intent.ACTION_BATTERY_LOW.equals(action)) {
            mIsBatteryLow = true;
        } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
            mIsBatteryLow = false;
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            mIsDischarging = false;
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            mIsDischarging = true;
        }
        
        // Fires for every broadcast, even an unmatched action or one that changed nothing.
        if ( mListener != null ) mListener.onPowerStateChange();
	}

}
