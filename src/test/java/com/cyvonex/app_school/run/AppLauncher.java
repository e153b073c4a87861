package com.cyvonex.app_school.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the launcher would - the manifest's Application, then the MAIN/LAUNCHER activity -
 * with Robolectric as the Android host, lets app.waitMillis pass (default 4000 ms, on the main looper's
 * clock and in real time), follows activities the app starts by itself (splash -> guide), and prints what the screen
 * shows: the view tree with ids and texts, and a PNG screenshot (app.screenshot, default target/screen.png).
 * Not a test (surefire's default includes skip it). Run:  mvn -q test-compile exec:exec@run
 * (or: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring and drawing, for the screenshot
public class AppLauncher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(AppLauncher.class, "launch"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        long waitMs = Long.getLong("app.waitMillis", 4000);
        Activity activity = null;
        // follow activities the app starts by itself (a splash screen that opens the main screen), at most 5
        for (int hop = 0; intent != null && hop < 5; hop++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            System.out.println("Started:     " + cls.getName());
            intent = waitForNextActivity(app, waitMs);
            if (intent != null && intent.getComponent() == null) {
                System.out.println("(it started a non-explicit intent, not followed: " + intent + ")");
                intent = null;
            }
        }
        View decor = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        out.append("Application: ").append(app.getClass().getName()).append('\n');
        out.append("Activity:    ").append(activity.getClass().getName())
                .append("  title=\"").append(activity.getTitle()).append("\"\n");
        out.append("Screen:      ").append(decor.getWidth()).append('x').append(decor.getHeight()).append(" px\n");
        dump(decor, "", activity.getResources(), out);
        System.out.println(out);

        String png = System.getProperty("app.screenshot", "target/screen.png");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot:  " + new File(png).getAbsolutePath());
    }

    /**
     * Lets waitMs pass both on the main looper's clock and in real time (the app's timers run on
     * RxJava threads), polling for an activity that the app starts by itself.
     */
    static Intent waitForNextActivity(Application app, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        Intent intent = null;
        while (intent == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    private static void dump(View v, String indent, Resources res, StringBuilder out) {
        out.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                out.append(" #").append(res.getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException ignored) {
                // generated id
            }
        }
        out.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v.getVisibility() == View.INVISIBLE) out.append(" (invisible)");
        if (v.getVisibility() == View.GONE) out.append(" (gone)");
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ", res, out);
        }
    }
}
