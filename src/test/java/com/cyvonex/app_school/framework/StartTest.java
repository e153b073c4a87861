/*
 * Tests what the splash screen opens depending on stored state: the guide on first launch, login
 * when the guide has been seen but no token is stored, and home when a token is stored. It also
 * tests how routes opened through RouterManager pass through the splash or wait for login. The
 * guide version stored with SpHelper decides between guide and login, and Device.signIn supplies
 * the token. The launcher intent comes from the package manager, so the splash is reached the same
 * way the home screen would start the app.
 */
package com.cyvonex.app_school.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.framework.mainmvp.view.MainActivity;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.util.prefs.SpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void firstLaunchShowsTheGuideAfterTheSplash() {
        // The manifest's launcher entry must be SplashActivity.
        assertEquals(SplashActivity.class.getName(), launcher().getComponent().getClassName());
        Device.launch(SplashActivity.class, launcher());
        GuideActivity guide = Device.next(GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.viewpager);
        // The guide has four pages; the bottom layout stays hidden until the last one, index 3,
        // where the dots are hidden instead.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.GONE, guide.findViewById(R.id.mBottomLayout).getVisibility());
        pager.setCurrentItem(3);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.mBottomLayout).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.dot_layout).getVisibility());
        Device.tap(guide, R.id.tv_to_login);
        LoginActivity login = Device.next(LoginActivity.class);
        // A login reached from the guide shows its back button; one opened straight from the
        // splash hides it, as the next test checks.
        assertEquals(View.VISIBLE, login.findViewById(R.id.back_button).getVisibility());
        // Leaving the guide stores version 2, the same value the other tests set to skip it.
        assertEquals(2, SpHelper.getInt(AppPreferences.getInstance(app).lastGuideVersion));
    }

    @Test
    public void withTheGuideSeenAndNoTokenTheSplashOpensLogin() {
        SpHelper.putInt2(AppPreferences.getInstance(app).lastGuideVersion, 2);
        Device.launch(SplashActivity.class, launcher());
        LoginActivity login = Device.next(LoginActivity.class);
        assertEquals(View.GONE, login.findViewById(R.id.back_button).getVisibility());
    }

    @Test
    public void withATokenTheSplashOpensHome() {
        Device.signIn();
        Device.launch(SplashActivity.class, launcher());
        MainActivity home = Device.next(MainActivity.class);
        // The name comes from the session Device.signIn stored.
        assertEquals("小明", ((TextView) home.findViewById(R.id.mBabyName)).getText().toString());
    }

    @Test
    public void aRouteOpenedBeforeTheSplashGoesThroughIt() {
        // No activity is running yet, so the route has to go through the splash before it reaches
        // login.
        RouterManager.getInstance().buildPostcard("/user/login").navigation();
        Device.next(SplashActivity.class);
        Device.next(LoginActivity.class);
    }

    @Test
    public void aRouteThatNeedsLoginIsHeldUntilTheUserLogsIn() {
        SpHelper.putInt2(AppPreferences.getInstance(app).lastGuideVersion, 2);
        Device.launch(SplashActivity.class, launcher());
        LoginActivity fromSplash = Device.next(LoginActivity.class);
        // The route must open a login screen of its own, so the splash's login is finished first
        // and the next one picked up is the route's.
        fromSplash.finish();
        // This route needs a logged-in user, so login is shown first and the target is held.
        RouterManager.getInstance().buildPostcard("/user/addUserInfo").navigation();
        LoginActivity login = Device.next(LoginActivity.class);
        Device.type(login, R.id.user_phone, "13800000001");
        Device.type(login, R.id.user_password, "abc123");
        Device.tap(login, R.id.iv_check);
        Device.tap(login, R.id.login);
        // The login page the splash opened is still there and takes the login too: it goes home.
        Device.waitUntil("the held route", () -> {
            // getNextStartedActivity removes each intent it returns, so every poll consumes
            // started intents until AddUserinfoActivity turns up; other intents on the way, such
            // as home, are dropped.
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && AddUserinfoActivity.class.getName().equals(started.getComponent().getClassName());
        });
        // The login screen the route opened closes once the held route is started.
        assertTrue(login.isFinishing());
    }
}
