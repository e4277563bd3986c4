/*
 * Checks that saving the master notification switch as off changes the next load of notification
 * settings. On that load, vibrate and lights are disabled, and bus alerts that were never saved
 * take the master switch's value. freshLoad empties AppSettings' static SETTINGS cache by
 * reflection, so getSettings reads SharedPreferences again instead of returning the objects it
 * built before.
 */
package com.gallavo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationMasterSwitchTest {

    private static HashMap<String, Setting> freshLoad(Context ctx) throws Exception {
        Field f = AppSettings.class.getDeclaredField("SETTINGS");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        return AppSettings.getSettings(ctx, AppSettings.SettingKind.NOTIFICATION_PREFS);
    }

    @Test
    public void masterSwitchSavedOffDisablesTheOthersOnTheNextLoad() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        HashMap<String, Setting> first = freshLoad(ctx);
        // On the first load, with nothing saved, vibrate is enabled and the bus-leaving alert is
        // on.
        assertTrue(first.get(AppSettings.KEY_NOTIFICATIONS_VIBRATE).isEnabled());
        assertEquals(true, first.get(AppSettings.KEY_NOTIFICATIONS_BUS_LEAVING).getValue());

        Setting<Boolean> active = first.get(AppSettings.KEY_NOTIFICATIONS_ACTIVE);
        active.setValue(false);
        // Saving writes the switch to the preferences file with the name shown below.
        active.save();
        // The default of true means the assertion fails both when the key is missing and when it
        // holds true.
        assertFalse(ctx.getSharedPreferences("package com.gallavo.settings.NotificationPrefs", 0)
                .getBoolean(AppSettings.KEY_NOTIFICATIONS_ACTIVE, true));

        HashMap<String, Setting> next = freshLoad(ctx);
        assertEquals(false, next.get(AppSettings.KEY_NOTIFICATIONS_ACTIVE).getValue());
        assertFalse(next.get(AppSettings.KEY_NOTIFICATIONS_VIBRATE).isEnabled());
        assertFalse(next.get(AppSettings.KEY_NOTIFICATIONS_LIGHTS).isEnabled());
        // the bus alerts never saved take the master switch's value
        assertEquals(false, next.get(AppSettings.KEY_NOTIFICATIONS_BUS_LEAVING).getValue());
        assertEquals(false, next.get(AppSettings.KEY_NOTIFICATIONS_BUS_ARRIVING).getValue());
    }
}
