/*
 * Base class for one group of typed preference entries. A subclass names the file through
 * getBaseName and getIndex, and the item factories bind a key, a default and a type to that file's
 * SharedPreferences. SpHelper then reads and writes values through these items.
 */
package com.cyvonex.app_school.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class BaseSpConfig {
    private Context context;
    private SharedPreferences sharedPrefs;

    protected BaseSpConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Example: base "user" with index 2 gives "user_2"; index -1 gives "user".
     */
    public String getFileName() {
        int index = getIndex();
        return index < 0 ? getBaseName() : (getBaseName() + "_" + index);
    }

    protected abstract String getBaseName();

    /**
     * 大于等于0时在文件名后追加该序号，否则只使用基础名。
     */
    protected abstract int getIndex();

    /**
     * The file is opened when the first item is created and then cached, so getFileName is read
     * only once and a later change of index does not switch files. The lock is shared by all
     * subclasses.
     */
    private SharedPreferences getSharedPreferences() {
        if (sharedPrefs == null) {
            synchronized (BaseSpConfig.class) {
                if (sharedPrefs == null)
                    sharedPrefs = context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE);
            }
        }
        return sharedPrefs;
    }

    /**
     * Each call builds a new item; its type tag is what SpHelper checks before each read or write.
     */
    protected SpConfigItem stringItem(String key, String defValue) {
        return new SpConfigItem(getSharedPreferences(), key, defValue, SpConfigItem.SpType.STRING);
    }

    protected SpConfigItem intItem(String key, int defValue) {
        return new SpConfigItem(getSharedPreferences(), key, defValue, SpConfigItem.SpType.INT);
    }

    protected SpConfigItem booleanItem(String key, boolean defValue) {
        return new SpConfigItem(getSharedPreferences(), key, defValue, SpConfigItem.SpType.BOOLEAN);
    }

    protected SpConfigItem floatItem(String key, float defValue) {
        return new SpConfigItem(getSharedPreferences(), key, defValue, SpConfigItem.SpType.FLOAT);
    }
}
