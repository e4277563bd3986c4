package com.gallavo.settings;

import android.content.SharedPreferences;

/**
 * One user preference stored under mKey in mPrefs. setValue only changes the value in memory;
 * callers call save() to store it.
 */
public abstract class Setting<T> {

    protected SharedPreferences mPrefs;
    protected String mKey;
    protected String mTitle;
    protected String mDescription;
    protected T mValue;
    protected boolean mEnabled = true;

    public Setting(SharedPreferences prefs, String key, String title, String description, T defaultValue) {
        mPrefs = prefs;
        mKey = key;
        mTitle = title;
        mDescription = description;
        mValue = defaultValue;
        load(defaultValue);
    }

    public abstract void save();

    public abstract void load(T dfltValue);

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        mValue = value;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getKey() {
        return mKey;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Stable adapter id derived from the key.
     */
    public long getId() {
        return mKey.hashCode();
    }
}
