package com.cyvonex.app_school.framework.mainmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.ad.cache.SplashAdCache;
import com.cyvonex.app_school.base.BaseWebViewActivity;
import com.cyvonex.app_school.framework.SplashActivity;
import com.cyvonex.app_school.framework.SplashAdActivity;
import com.cyvonex.app_school.framework.mainmvp.view.MainActivity;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.view.GiftsView;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity openHome() {
        Device.signIn();
        Device.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        return Device.next(MainActivity.class);
    }

    /** The gift the home screen adds over itself, once it is shown. */
    public static GiftsView gift(MainActivity home) {
        ViewGroup frame = home.findViewById(R.id.mFrameLayout);
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child instanceof GiftsView && child.getVisibility() == View.VISIBLE) {
                return (GiftsView) child;
            }
        }
        return null;
    }

    private String reminderFromServer() {
        Request request = new Request.Builder().url(Backend.get().url() + "/api/v1/app/dino/landing/reminder")
                .header("Authorization", "Bearer " + LoginManager.getInstance(app).getAccessToken()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theGiftIsClaimedOnceAndItsReminderShowsUntilStopped() {
        MainActivity home = openHome();
        Device.waitUntil("gift", () -> gift(home) != null);
        GiftsView gift = gift(home);
        gift.findViewById(R.id.btn_get).performClick();
        // the claim bar shows once the pupil has scrolled down through the gift's details
        ImageView details = gift.findViewById(R.id.iv_picture);
        Device.waitUntil("the gift's details", () -> details.getDrawable() != null && !details.isLayoutRequested());
        ScrollView scroll = gift.findViewById(R.id.layout_scroll);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        Device.waitUntil("the claim bar", () -> gift.findViewById(R.id.layout_get_bottom).isShown());
        assertFalse(gift.findViewById(R.id.btn_get_bottom).isEnabled());
        gift.findViewById(R.id.tv_agree).performClick();
        gift.findViewById(R.id.btn_get_bottom).performClick();
        View reminder = home.findViewById(R.id.view_get_lesson_result);
        Device.waitUntil("reminder after the claim", () -> reminder.getVisibility() == View.VISIBLE);
        assertNull(gift.getParent());
        assertEquals(View.GONE, reminder.findViewById(R.id.ll_do_not_show_anymore).getVisibility());
        Device.waitUntil("launch ad saved", () -> new SplashAdCache(app).hasValidAd());

        MainActivity again = Device.launch(MainActivity.class, new Intent(app, MainActivity.class));
        Device.tap(Device.next(SplashAdActivity.class), R.id.tv_sec);
        View reminderAgain = again.findViewById(R.id.view_get_lesson_result);
        Device.waitUntil("reminder on the next start", () -> reminderAgain.getVisibility() == View.VISIBLE);
        assertNull("claimed once", gift(again));
        reminderAgain.findViewById(R.id.ll_do_not_show_anymore).performClick();
        reminderAgain.findViewById(R.id.view_close).performClick();
        Device.waitUntil("no more reminders", () -> reminderFromServer().contains("\"remind_cyvonex_registration\":false"));
    }

    @Test
    public void theLandingAdShowsOnceADayAndTheSplashAdOnTheNextStart() {
        MainActivity home = openHome();
        Device.waitUntil("gift", () -> gift(home) != null);
        gift(home).findViewById(R.id.mCloseGiftImg).performClick();
        View landing = home.findViewById(R.id.mLaunchLayout);
        Device.waitUntil("landing ad", () -> landing.getVisibility() == View.VISIBLE);
        Device.tap(home, R.id.mLaunchImage);
        assertEquals(View.GONE, landing.getVisibility());
        assertTrue(Device.next(BaseWebViewActivity.class).getIntent().getStringExtra("url").endsWith("/landing"));
        Device.waitUntil("launch ad saved", () -> new SplashAdCache(app).hasValidAd());

        MainActivity again = Device.launch(MainActivity.class, new Intent(app, MainActivity.class));
        SplashAdActivity ad = Device.next(SplashAdActivity.class);
        TextView skip = ad.findViewById(R.id.tv_sec);
        Device.waitUntil("countdown", () -> skip.getText().toString().startsWith("跳过("));
        Device.tap(ad, R.id.layout_ad);
        assertTrue(ad.isFinishing());
        assertTrue(Device.next(BaseWebViewActivity.class).getIntent().getStringExtra("url").endsWith("/ad"));
        Device.waitUntil("gift again, as it is not claimed", () -> gift(again) != null);
        gift(again).findViewById(R.id.mCloseGiftImg).performClick();
        assertEquals("once a day", View.GONE, again.findViewById(R.id.mLaunchLayout).getVisibility());
    }
}
