/*
 * Opens the class rank screen from home as a signed-in user and checks the reading and speaking
 * lists, the user's own row, the avatar popup and the help link against the Backend's data.
 * Device.signIn stores a session first so the splash opens home. The wait on PopupTest.gift lets
 * home's start-up finish before the rank tap, and each list is polled until at least three rows
 * are laid out.
 */
package com.cyvonex.app_school.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cyvonex.app_school.testing.Device.text;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.base.BaseWebViewActivity;
import com.cyvonex.app_school.framework.mainmvp.PopupTest;
import com.cyvonex.app_school.framework.mainmvp.view.MainActivity;
import com.cyvonex.app_school.testing.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClassRankTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheClassReadingAndSpeakingRanksWithTheUsersOwnRow() {
        Device.signIn();
        Device.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        MainActivity home = Device.next(MainActivity.class);
        // Tapping before home's start-up popup has loaded could race with it, so the test waits
        // for it first.
        Device.waitUntil("home's start-up", () -> PopupTest.gift(home) != null);
        Device.tap(home, R.id.mRankLayout);
        ClassRankActivity rank = Device.next(ClassRankActivity.class);
        RecyclerView reads = rank.findViewById(R.id.rv_rank_read);
        // getChildCount counts laid-out rows, so three or more means the list's data has arrived
        // and been bound.
        Device.waitUntil("reading rank", () -> reads.getChildCount() >= 3);
        assertEquals("小红", text(reads.getChildAt(0), R.id.tv_name));
        assertEquals("5", text(reads.getChildAt(0), R.id.tv_score));
        View me = rank.findViewById(R.id.fl_rank_me);
        // The user's own row is a separate view outside the list, showing rank 2 with score 3.
        assertEquals("2", text(me, R.id.tv_rank));
        assertEquals("3", text(me, R.id.tv_score));

        Device.tap(rank, R.id.tv_rank_oral_english);
        RecyclerView scores = rank.findViewById(R.id.rv_rank_oral_english);
        Device.waitUntil("speaking rank", () -> scores.getChildCount() >= 3);
        assertEquals("95", text(scores.getChildAt(0), R.id.tv_score));
        // The same row view is reused after the tab switch and must now show the speaking score.
        assertEquals("86", text(me, R.id.tv_score));

        Device.tap(rank, R.id.iv_avatar);
        View popup = rank.findViewById(R.id.view_user_rank_info);
        // Tapping the avatar shows the user's rank popup in place rather than opening a new
        // screen.
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("小明", text(popup, R.id.tv_name));
        assertEquals("2", text(popup, R.id.tv_rank));

        assertEquals(View.VISIBLE, rank.findViewById(R.id.view_help_info).getVisibility());
        Device.tap(rank, R.id.view_help_info);
        // The help view opens a web page whose url ends with /h5/help.
        assertTrue(Device.next(BaseWebViewActivity.class).getIntent().getStringExtra("url").endsWith("/h5/help"));
    }
}
