package com.cyvonex.app_school.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonex.app_school.bean.UserInfo;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.app_school.net.ApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.backend.Backend;

/**
 * Drives the app as a user and the system would: starts the activities it asks for, types, taps,
 * and lets time pass - on the main looper's clock and in real time, since its timers and requests
 * run on RxJava and OkHttp threads. Time is let pass in steps rather than by idling the looper
 * out, as a blinking cursor or a loading animation never lets it run dry.
 */
public final class Device {
    private Device() {
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            destroyFinished();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts an activity the way the system does for an intent, up to resumed. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Destroys what the last test left running, as the system ends a process: its activities
     * would otherwise keep their timers, which then act on the next test's app.
     */
    static void endProcess() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // an activity that cannot be taken down is left as it is
            }
        }
        started.clear();
    }

    /** As the system does, destroys the activities that have finished. */
    private static void destroyFinished() {
        for (Iterator<ActivityController<?>> i = started.iterator(); i.hasNext(); ) {
            ActivityController<?> controller = i.next();
            if (controller.get().isFinishing()) {
                i.remove();
                controller.pause().stop().destroy();
            }
        }
    }

    /** Waits for the next activity the app starts, checks it is of the type and starts it. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent[] started = new Intent[1];
        waitUntil(type.getSimpleName(), () ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return launch(type, started[0]);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The seeded pupil signed in, as after a login: token and profile saved, the guide seen. */
    public static void signIn() {
        signIn("1001");
    }

    /** A seeded pupil signed in, as after a login. */
    public static void signIn(String studentId) {
        Application app = RuntimeEnvironment.getApplication();
        SpHelper.putInt2(AppPreferences.getInstance(app).lastGuideVersion, 2);
        JsonObject session = Backend.get().session(studentId);
        ApiClient.login(session.get("access_token").getAsString(), session.get("refresh_token").getAsString());
        LoginManager.getInstance(app).saveUserInfo(new Gson().fromJson(Backend.get().studentJson(studentId), UserInfo.class));
    }

    /** The text a TextView below the activity's window shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text a TextView below the view shows. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : String.valueOf(((TextView) toast.getView()).getText());
    }
}
