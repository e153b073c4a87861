package com.cyvonex.app_school.testing;

import android.os.Environment;
import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import standin.backend.Backend;

/**
 * What a real device has before the app starts, set before each test's Application is created:
 * an ANDROID_ID, mounted storage, and the app's own setting that points it at the backend - the
 * cyvonex.config file that ConfigLoader reads - here the stand-in on loopback, back in its seeded
 * state - and a network whose HTTP proxy is that stand-in. Screen frames follow the main looper's
 * clock, as a device's follow real time: an animation no longer moves the clock on by itself.
 */
public class DevicePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowChoreographer.setPaused(true);
        // a media player plays what it is given; Robolectric's is told how long: the app's one
        // sound, the gift's (assets/gift.mp3), lasts half a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Backend backend = Backend.get();
        backend.reset();
        // the device's network: plain HTTP to hosts off this machine goes through the stand-in
        // (uploads to Qiniu's zone hosts; see standin.backend.Uploads)
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(URI.create(backend.url()).getPort()));
        File config = new File(Environment.getExternalStorageDirectory(), "cyvonex.config");
        try (OutputStream out = new FileOutputStream(config)) {
            out.write(("host=" + backend.url() + "\nwebhost=" + backend.url() + "\n").getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
