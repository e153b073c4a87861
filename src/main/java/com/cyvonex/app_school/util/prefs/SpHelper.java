/*
 * Static typed access to preference items. Each method first checks that the item was declared
 * with the expected type, then reads or writes the item's key, or the key plus a suffix, in the
 * item's own SharedPreferences. The suffix variants let one item back many keys: a key "score"
 * with the suffix "_math" uses "score_math". Writes go through apply, so the change is visible in
 * memory at once and is written to disk in the background without a result.
 */
package com.cyvonex.app_school.util.prefs;

import android.content.SharedPreferences;

public class SpHelper {

    /**
     * A mismatch fails fast, for example calling getInt on an item made by stringItem throws
     * RuntimeException before any preference is touched.
     */
    private static void checkType(SpConfigItem item, SpConfigItem.SpType expect) {
        if (item.getType() != expect) {
            throw new RuntimeException("SPConfig type error!");
        }
    }

    public static void putBoolean2(SpConfigItem item, boolean value) {
        checkType(item, SpConfigItem.SpType.BOOLEAN);
        commitBoolean(item.getPreferences(), item.getKey(), value);
    }

    public static void putBooleanWithSuffix(SpConfigItem item, String suffix, boolean value) {
        checkType(item, SpConfigItem.SpType.BOOLEAN);
        commitBoolean(item.getPreferences(), item.getKey() + suffix, value);
    }

    private static void commitBoolean(SharedPreferences preferences, String key, boolean value) {
        // apply neither blocks nor reports whether the disk write succeeded.
        preferences.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(SpConfigItem item) {
        checkType(item, SpConfigItem.SpType.BOOLEAN);
        // The default was boxed as a Boolean by booleanItem, so the cast unboxes it.
        return readBoolean(item.getPreferences(), item.getKey(), (boolean) item.getDefaultValue());
    }

    public static boolean getBooleanWithSuffix(SpConfigItem item, String suffix) {
        checkType(item, SpConfigItem.SpType.BOOLEAN);
        // The suffixed key falls back to the item's own default when it is absent.
        return readBoolean(item.getPreferences(), item.getKey() + suffix, (boolean) item.getDefaultValue());
    }

    private static boolean readBoolean(SharedPreferences preferences, String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putStringWithSuffix(SpConfigItem item, String suffix, String value) {
        checkType(item, SpConfigItem.SpType.STRING);
        // The value is stored under the key plus suffix; the plain key is left unchanged.
        commitString(item.getPreferences(), item.getKey() + suffix, value);
    }

    public static void putString2(SpConfigItem item, String value) {
        checkType(item, SpConfigItem.SpType.STRING);
        commitString(item.getPreferences(), item.getKey(), value);
    }    

    private static void commitString(SharedPreferences preferences, String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static String getStringWithSuffix(SpConfigItem item, String suffix) {
        checkType(item, SpConfigItem.SpType.STRING);
        return readString(item.getPreferences(), item.getKey() + suffix, (String) item.getDefaultValue());
    }

    public static String getString(SpConfigItem item) {
        checkType(item, SpConfigItem.SpType.STRING);
        // This can return null when the item's default is null and the key is absent.
        return readString(item.getPreferences(), item.getKey(), (String) item.getDefaultValue());
    }

    private static String readString(SharedPreferences preferences, String key, String defaultValue) {
        // SharedPreferences getters throw ClassCastException if the key holds a value of another
        // type.
        return preferences.getString(key, defaultValue);
    }

    public static void putIntWithSuffix(SpConfigItem item, String suffix, int value) {
        checkType(item, SpConfigItem.SpType.INT);
        commitInt(item.getPreferences(), item.getKey() + suffix, value);
    }

    public static void putInt2(SpConfigItem item, int value) {
        checkType(item, SpConfigItem.SpType.INT);
        commitInt(item.getPreferences(), item.getKey(), value);
    }
    
    private static void commitInt(SharedPreferences preferences, String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static int getInt(SpConfigItem item) {
        checkType(item, SpConfigItem.SpType.INT);
        // The Integer default from intItem is unboxed here.
        return readInt(item.getPreferences(), item.getKey(), (int) item.getDefaultValue());
    }

    /**
     * The caller's default replaces the item's default for this read only.
     */
    public static int getIntWithDefault(SpConfigItem item, int defaultValue) {
        checkType(item, SpConfigItem.SpType.INT);
        return readInt(item.getPreferences(), item.getKey(), defaultValue);
    }

    /**
     * Unlike the boolean and string suffix readers, this one takes an explicit default instead of
     * the item's.
     */
    public static int getIntWithSuffix(SpConfigItem item, String suffix, int defaultValue) {
        checkType(item, SpConfigItem.SpType.INT);
        return readInt(item.getPreferences(), item.getKey() + suffix, defaultValue);
    }

    private static int readInt(SharedPreferences preferences, String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }


    public static void putFloat2(SpConfigItem item, float value) {
        checkType(item, SpConfigItem.SpType.FLOAT);
        // Only the plain key is written for floats; there is no suffix variant.
        commitFloat(item.getPreferences(), item.getKey(), value);
    }

    private static void commitFloat(SharedPreferences preferences, String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public static float getFloat(SpConfigItem item) {
        checkType(item, SpConfigItem.SpType.FLOAT);
        // The Float default from floatItem is unboxed here.
        return readFloat(item.getPreferences(), item.getKey(), (float) item.getDefaultValue());
    }

    private static float readFloat(SharedPreferences preferences, String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }
}
