/*
 * Drives the lesson video screen, reached from home by the same path the picture-book tests use,
 * with a Wi-Fi connection set up first. One test plays, pauses and resumes the lesson, then waits
 * for the end countdown. It replays once, and after the second end expects the homework screen
 * while the video screen finishes. Another test taps the picture twice and expects the controls to
 * toggle and toggle back. A third expects a lesson named "Colours" to end on the task-complete
 * screen.
 */
package com.cyvonex.app_school.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.achievement.activity.TaskCompleteActivity;
import com.cyvonex.app_school.homework.view.HomeworkActivity;
import com.cyvonex.app_school.picturebook.PicBookTest;
import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.video.activity.VideoActivity;
import com.cyvonex.app_school.video.ui.PlayVideoView;
import com.cyvonex.video.VideoPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private VideoActivity openVideo(String lessonName) {
        // The active network is set to a connected Wi-Fi before the lesson opens, so the app sees
        // Wi-Fi when it starts the video.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PicBookTest.openFromHome(app, lessonName);
        return Device.next(VideoActivity.class);
    }

    @Test
    public void playsTheLessonThenCountsDownToItsHomework() {
        VideoActivity video = openVideo("Hello Song");
        PlayVideoView view = video.findViewById(R.id.video_view);
        Device.waitUntil("playing", () -> view.getPLVideoTextureView().isPlaying());
        // Duration is in milliseconds, so the served lesson video runs 2 s.
        assertEquals(2000, view.getPLVideoTextureView().getDuration());
        // The first tap on the play button pauses; the second, two lines down, resumes so the
        // video can run to its end.
        Device.tap(video, R.id.video_play);
        assertFalse("paused", view.getPLVideoTextureView().isPlaying());
        Device.tap(video, R.id.video_play);
        View replay = video.findViewById(R.id.replay_layout);
        Device.waitUntil("end countdown", replay::isShown);
        Device.tap(video, R.id.replay_layout);
        assertTrue("played again", view.getPLVideoTextureView().isPlaying());
        assertEquals(View.GONE, video.findViewById(R.id.video_loading_view).getVisibility());
        assertFalse(replay.isShown());
        // After the replay also reaches its end, the countdown shows again; this time it runs out
        // and leads to HomeworkActivity.
        Device.waitUntil("end countdown", replay::isShown);
        Device.next(HomeworkActivity.class);
        assertTrue(video.isFinishing());
    }

    @Test
    public void aTapOnThePictureShowsOrHidesTheControls() {
        VideoActivity video = openVideo("Hello Song");
        PlayVideoView view = video.findViewById(R.id.video_view);
        Device.waitUntil("playing", () -> view.getPLVideoTextureView().isPlaying());
        View play = video.findViewById(R.id.video_play);
        while (!(play instanceof VideoPlayerView)) play = (View) play.getParent();
        VideoPlayerView controls = (VideoPlayerView) play;
        boolean shown = controls.isShowing();
        // a finger on the picture, above the play button in its middle
        int[] at = new int[2];
        controls.getLocationInWindow(at);
        // Window coordinates from getLocationInWindow. For example, a 300x600 view at (0, 0) gives
        // (150, 200).
        float x = at[0] + controls.getWidth() / 2f, y = at[1] + controls.getHeight() / 3f;
        // Two taps at the same spot: the first should flip the controls' visibility from where it
        // started, the second should bring it back.
        for (boolean expected : new boolean[] {!shown, shown}) {
            long now = SystemClock.uptimeMillis();
            video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            // The up event comes 50 ms after the down at the same point, making a short tap rather
            // than a long press or a drag.
            video.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            assertEquals(expected, controls.isShowing());
        }
    }

    @Test
    public void aLessonWithoutQuestionsEndsInTaskComplete() {
        // No taps here: the lesson is left to play out, and the next screen must be
        // TaskCompleteActivity rather than homework.
        VideoActivity video = openVideo("Colours");
        Device.next(TaskCompleteActivity.class);
        assertTrue(video.isFinishing());
    }
}
