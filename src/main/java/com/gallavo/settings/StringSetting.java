/*
 * String Setting stored with putString and read with getString; its constructor is
 * package-private, so only code in this package creates one.
 */
package com.gallavo.settings;

import android.content.SharedPreferences;

public class StringSetting extends Setting<String> {

    StringSetting(SharedPreferences prefs, String key, String title, String description, String value) {
        super(prefs, key, title, description, value);
    }

    @Override
    public void save() {
        try {
            mPrefs.edit().putString(mKey, mValue).commit();
        } catch (Exception e) {
        }
    }

    @Override
    public void load(String dfltValue) {
        try {
            // On failure mValue keeps its prior value.
            mValue = mPrefs.getString(mKey, dfltValue);
        } catch (Exception e) {
        }
    }
}
