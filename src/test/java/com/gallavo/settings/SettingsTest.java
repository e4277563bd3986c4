package com.gallavo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void savedSettingsAreReadBackFromTheirPreferences() {
        // as the settings screens do: change the value, save; the notification code reads it later
        BooleanSetting vibrate = (BooleanSetting) AppSettings.getSettings(RuntimeEnvironment.getApplication(),
                AppSettings.SettingKind.NOTIFICATION_PREFS).get(AppSettings.KEY_NOTIFICATIONS_VIBRATE);
        vibrate.setValue(false);
        vibrate.save();
        assertSame(vibrate, AppSettings.getNotificationSetting(AppSettings.KEY_NOTIFICATIONS_VIBRATE));
        // a fresh load, as after a restart, reads the stored value rather than the default
        assertEquals(false, new BooleanSetting(vibrate.mPrefs, vibrate.getKey(), "", "", true).getValue());

        StringSetting distance = (StringSetting) AppSettings.getSettings(RuntimeEnvironment.getApplication(),
                AppSettings.SettingKind.RIDE_PREFS).get(AppSettings.KEY_RIDESETTINGS_TRANSIT_MAX_DISTANCE_TO_RIDE);
        distance.setValue("10 mi.");
        distance.save();
        assertEquals("10 mi.", new StringSetting(distance.mPrefs, distance.getKey(), "", "", "5 mi.").getValue());
    }
}
