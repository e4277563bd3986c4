/*
 * Builds and caches, per kind, maps from key to Setting for notification and ride preferences,
 * each kind backed by its own SharedPreferences file. getSettings is the entry point: when the
 * requested kind's map is missing it runs loadSettings, which rebuilds both maps in one pass, so
 * getNotificationSetting works only after some getSettings call. Access to the shared static map
 * goes through class-level synchronized methods. The notification master switch is read first and
 * sets the enabled state of vibrate and LED and the defaults of the bus alerts.
 */
package com.gallavo.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class AppSettings {

    /**
     * Each constant carries the SharedPreferences file name for its group, built from the string
     * form of this class's Package object plus a fixed suffix.
     */
    public enum SettingKind {
        NOTIFICATION_PREFS(AppSettings.class.getPackage() + ".NotificationPrefs"),
        RIDE_PREFS(AppSettings.class.getPackage() + ".RidePrefs");
        private String mKey;
        SettingKind(String key) {
            mKey = key;
        }

        String getKey() {
            return mKey;
        }
    }

    /**
     * Preference keys: the notifications keys are read from the NOTIFICATION_PREFS file and the
     * ridesettings keys from the RIDE_PREFS file, as loadSettings shows.
     */
    public final static String KEY_NOTIFICATIONS_LIGHTS = "notifications.global.lights";
    public final static String KEY_NOTIFICATIONS_VIBRATE = "notifications.global.vibrate";
    public final static String KEY_NOTIFICATIONS_SOUND = "notifications.global.sound";
    public final static String KEY_NOTIFICATIONS_ACTIVE = "notifications.global.active";
    public final static String KEY_NOTIFICATIONS_BUS_GO_TO_BUS = "notifications.bus.leave";
    public final static String KEY_NOTIFICATIONS_BUS_LEAVING = "notifications.bus.leaving";
    public final static String KEY_NOTIFICATIONS_BUS_ARRIVING = "notifications.bus.arriving";

    public final static String KEY_RIDESETTINGS_TRANSIT = "ridesettings.global.transit";
    public final static String KEY_RIDESETTINGS_TRANSIT_MAX_DISTANCE_TO_RIDE = "ridesettings.global.transit.max_distance_to_ride";
    public final static String KEY_RIDESETTINGS_TRANSIT_MAX_TRIP_DISTANCE = "ridesettings.global.transit.max_trip_distance";
    public final static String KEY_RIDESETTINGS_TRANSIT_NOTIFY_ARRIVING_STOP = "ridesettings.global.transit.notify_arriving_stop";
    public final static String KEY_RIDESETTINGS_TRANSIT_NOTIFY_LEAVE_FOR_STOP = "ridesettings.global.transit.notify_leave_for_stop";
    public final static String KEY_RIDESETTINGS_TRANSIT_NOTIFY_TRANSIT_LEAVING = "ridesettings.global.transit.notify_transit_leaving";

    public final static String KEY_RIDESETTINGS_DRIVING = "ridesettings.global.driving";
    public final static String KEY_RIDESETTINGS_DRIVING_MAX_DISTANCE_TO_RIDE = "ridesettings.global.driving.max_distance_to_ride";
    public final static String KEY_RIDESETTINGS_DRIVING_NOTIFY_RIDE_ACCEPTED = "ridesettings.global.driving.notify_ride_accepted";
    public final static String KEY_RIDESETTINGS_DRIVING_NOTIFY_CAR2GO_CHARGED = "ridesettings.global.driving.notify_car2go_charged";



    /**
     * Filled lazily by loadSettings and shared by all callers; it is guarded by the class lock of
     * the synchronized accessors, so read it through them.
     */
    private static HashMap<SettingKind, HashMap<String, Setting>> SETTINGS = new HashMap<>();

    /**
     * Returns the cached map itself, not a copy, so callers share the same Setting objects. A
     * missing kind reloads both kinds and replaces any maps already held.
     */
    public synchronized static HashMap<String, Setting> getSettings(Context ctx, SettingKind type) {
        if (SETTINGS.get(type) == null) {
            loadSettings(ctx);
        }
        return SETTINGS.get(type);
    }

    /**
     * Requires an earlier getSettings call, since nothing here loads the notification map; before
     * that the outer lookup yields null. An unknown key returns null.
     */
    public synchronized static Setting getNotificationSetting(String key) {
        return SETTINGS.get(SettingKind.NOTIFICATION_PREFS).get(key);
    }


    /**
     * Called from getSettings while the class lock is held, so both maps are rebuilt without
     * interleaving.
     */
    private static void loadSettings(Context ctx) {
        HashMap<String, Setting> map = new HashMap<>();

        //notification settings
        SharedPreferences prefs = ctx.getSharedPreferences(SettingKind.NOTIFICATION_PREFS.getKey(), Context.MODE_PRIVATE);
        // Master switch, default true; its value is read at once because the other notification
        // settings depend on it.
        Setting activeNotifications = new BooleanSetting(prefs, KEY_NOTIFICATIONS_ACTIVE, "Show Notifications", "Active", true);
        map.put(activeNotifications.mKey, activeNotifications);
        boolean isActive = (Boolean) activeNotifications.getValue();

        Setting vibrate = new BooleanSetting(prefs, KEY_NOTIFICATIONS_VIBRATE, "Vibrate", "Vibrate on notifications", true);
        // Vibrate and LED keep their stored values but are marked disabled while notifications are
        // off.
        vibrate.setEnabled(isActive);
        map.put(vibrate.mKey, vibrate);

        Setting led = new BooleanSetting(prefs, KEY_NOTIFICATIONS_LIGHTS, "Phone LED", "Flash LED on notifications", true);
        led.setEnabled(isActive);
        map.put(led.mKey, led);

        // The bus alerts take the master switch as their default instead of a fixed value; with
        // notifications off they default to false.
        Setting busGoToBus = new BooleanSetting(prefs, KEY_NOTIFICATIONS_BUS_GO_TO_BUS, "When I should leave to catch the bus", "", isActive);
        map.put(busGoToBus.mKey, busGoToBus);

        Setting busLeaving = new BooleanSetting(prefs, KEY_NOTIFICATIONS_BUS_LEAVING, "Five minutes before the bus leaves", "", isActive);
        map.put(busLeaving.mKey, busLeaving);

        Setting busArriving = new BooleanSetting(prefs, KEY_NOTIFICATIONS_BUS_ARRIVING, "When I am within half a mile of the destination bus stop", "", isActive);
        map.put(busArriving.mKey, busArriving);

        SETTINGS.put(SettingKind.NOTIFICATION_PREFS, map);

        // A fresh map for ride settings; reusing the old instance would add ride keys to the
        // notification map already stored.
        map = new HashMap<>();

        //ride settings
        prefs = ctx.getSharedPreferences(SettingKind.RIDE_PREFS.getKey(), Context.MODE_PRIVATE);

        // The transit and driving toggles default to off, while their individual notification
        // toggles default to on.
        Setting transit = new BooleanSetting(prefs, KEY_RIDESETTINGS_TRANSIT, "Public Transit", "", false);
        map.put(transit.mKey, transit);

        // Distances are kept as display strings such as 5 mi., not as numeric values.
        Setting transitMaxDistToRide = new StringSetting(prefs, KEY_RIDESETTINGS_TRANSIT_MAX_DISTANCE_TO_RIDE, "Maximum distance to ride", "", "5 mi.");
        map.put(transitMaxDistToRide.mKey, transitMaxDistToRide);

        Setting transitMaxTripDist = new StringSetting(prefs, KEY_RIDESETTINGS_TRANSIT_MAX_TRIP_DISTANCE, "Maximum allowed trip distance", "", "5 mi.");
        map.put(transitMaxTripDist.mKey, transitMaxTripDist);

        Setting transitNotifyArrivingStop = new BooleanSetting(prefs, KEY_RIDESETTINGS_TRANSIT_NOTIFY_ARRIVING_STOP, "Notify me when I am within half a mile of the destination stop", "", true);
        map.put(transitNotifyArrivingStop.mKey, transitNotifyArrivingStop);

        Setting transitNotifyLeaveForStop = new BooleanSetting(prefs, KEY_RIDESETTINGS_TRANSIT_NOTIFY_LEAVE_FOR_STOP, "Notify me when I should leave to catch the bus", "", true);
        map.put(transitNotifyLeaveForStop.mKey, transitNotifyLeaveForStop);

        Setting transitNotifyTransitLeaving = new BooleanSetting(prefs, KEY_RIDESETTINGS_TRANSIT_NOTIFY_TRANSIT_LEAVING , "Notify me five minutes before the bus leaves", "", true);
        map.put(transitNotifyTransitLeaving.mKey, transitNotifyTransitLeaving);

        Setting driving = new BooleanSetting(prefs, KEY_RIDESETTINGS_DRIVING, "Driving", "", false);
        map.put(driving.mKey, driving);

        Setting drivingMaxDistToRide = new StringSetting(prefs, KEY_RIDESETTINGS_DRIVING_MAX_DISTANCE_TO_RIDE, "Maximum distance to ride", "", "5 mi.");
        map.put(drivingMaxDistToRide.mKey, drivingMaxDistToRide);

        Setting drivingNotifyRideAccepted = new BooleanSetting(prefs, KEY_RIDESETTINGS_DRIVING_NOTIFY_RIDE_ACCEPTED, "Notify me when I should leave to catch the bus", "", true);
        map.put(drivingNotifyRideAccepted.mKey, drivingNotifyRideAccepted);

        Setting drivingNotifyCar2Charged = new BooleanSetting(prefs, KEY_RIDESETTINGS_DRIVING_NOTIFY_CAR2GO_CHARGED, "Notify me when my car2go is fully charged", "", true);
        map.put(drivingNotifyCar2Charged.mKey, drivingNotifyCar2Charged);

        SETTINGS.put(SettingKind.RIDE_PREFS, map);

    }


}
