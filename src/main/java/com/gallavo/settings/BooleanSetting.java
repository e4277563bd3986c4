/*
 * Boolean Setting that writes its value with putBoolean and commit and reads it with getBoolean,
 * using the key and SharedPreferences held by Setting.
 */
package com.gallavo.settings;

import android.content.SharedPreferences;

public class BooleanSetting extends Setting<Boolean> {

    public BooleanSetting(SharedPreferences prefs, String key, String title, String description, Boolean value) {
        super(prefs, key, title, description, value);
    }

    @Override
    public void save() {
        // Exceptions are swallowed, so a failed write leaves no trace.
        try {
            mPrefs.edit().putBoolean(mKey, mValue).commit();
        } catch (Exception e) {
        }
    }

    @Override
    public void load(Boolean dfltValue) {
        try {
            mValue = mPrefs.getBoolean(mKey, dfltValue);
        } catch (Exception e) {
        }
    }
}
