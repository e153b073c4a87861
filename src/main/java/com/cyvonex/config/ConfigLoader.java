/*
 * Loads a Properties config either from a file at the external storage root or from the app's
 * bundled assets, returning null instead of throwing when loading fails. loadWithFallback tries
 * external storage first and then assets; loadFromSource fixes the file name; loadFromFile opens
 * the stream through openStream, loads it and closes it in a finally block. Failures go to Logger,
 * which prints nothing unless enabled.
 */
package com.cyvonex.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigLoader {

    public enum ConfigSource {
        SDCARD,
        ASSETS
    }

    // Returns null when the SD card source is requested but external storage is not mounted.
    private static InputStream openStream(Context context,
                                          String fileName,
                                          ConfigSource configSource) throws IOException {
        InputStream inputStream = null;
        if (configSource == ConfigSource.SDCARD) {
            File sdcard = null;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                sdcard = Environment.getExternalStorageDirectory();
            }
            if (sdcard != null) {
                File file = new File(sdcard, fileName);
                // A missing file throws FileNotFoundException here, which loadFromFile catches and
                // logs as not found.
                inputStream = new FileInputStream(file);
            }
        } else {
            AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open(fileName);
        }
        return inputStream;
    }

    // Reads the config from the SD card, falling back to the assets if requested and the SD card copy is unavailable.
    public static Properties loadWithFallback(Context context, boolean fallbackEnabled) {
        Properties properties = loadFromSource(context, ConfigSource.SDCARD);
        // With fallback off, a missing or unreadable external copy yields null, so callers must
        // handle a null result.
        if (fallbackEnabled && properties == null) {
            properties = loadFromSource(context, ConfigSource.ASSETS);
        }
        return properties;
    }

    public static Properties loadFromSource(Context context, ConfigSource configSource) {
        return loadFromFile(context, "cyvonex.config", configSource);
    }

    public static Properties loadFromFile(Context context, String fileName, ConfigSource configSource) {
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = openStream(context, fileName, configSource);
            // Null means external storage was requested while unmounted; nothing was opened, so
            // the finally block has nothing to close.
            if (inputStream == null) {
                return null;
            }
            // Properties.load reads key=value lines; if a key repeats, the later value replaces
            // the earlier one.
            properties.load(inputStream);
            return properties;
        } catch (FileNotFoundException e) {
            Logger.errorWithCause("DebugProperties", "file: " + fileName + " not found!", e);
            return null;
        } catch (IOException e) {
            Logger.errorWithCause("DebugProperties", "file: " + fileName, e);
            return null;
        } finally {
            // A close failure is only logged; the return value chosen in try or catch still
            // stands.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.errorWithCause("DebugProperties", "file: " + fileName + " close error!", e);
                }
            }
        }
    }
}
