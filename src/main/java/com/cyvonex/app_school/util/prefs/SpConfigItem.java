/*
 * Descriptor tying a preferences file, a key, a boxed default and a value type together; once
 * built, its fields are only read through getters.
 */
package com.cyvonex.app_school.util.prefs;

import android.content.SharedPreferences;

public class SpConfigItem {
    private SharedPreferences preferences;
    private String key;
    private Object defaultValue;
    private SpType type;

    /**
     * Package-private, so outside the package items come from BaseSpConfig factories; the default
     * is stored boxed, and SpHelper casts it back according to the type.
     */
    SpConfigItem(SharedPreferences preferences, String key, Object defaultValue, SpType type) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public String getKey() {
        return key;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public SpType getType() {
        return type;
    }

    enum SpType {
        STRING, INT, LONG, BOOLEAN, FLOAT
    }
}
