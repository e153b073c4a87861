package com.cyvonex.app_school.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.picturebook.PicBookTest;
import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.video.activity.VideoActivity;
import com.cyvonex.app_school.video.ui.PlayVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private VideoActivity openVideo(String lessonName) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PicBookTest.openFromHome(app, lessonName);
        ARouter.openLog();
        return Device.next(VideoActivity.class);
    }

    /** The router was asked for path (from its log): a screen of another issue, not in the build yet. */
    private static boolean routed(String path) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains("[" + path + "]")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playsTheLessonThenCountsDownToItsHomework() {
        VideoActivity video = openVideo("Hello Song");
        PlayVideoView view = video.findViewById(R.id.video_view);
        Device.waitUntil("playing", () -> view.getPLVideoTextureView().isPlaying());
        assertEquals(2000, view.getPLVideoTextureView().getDuration());
        Device.tap(video, R.id.video_play);
        assertFalse("paused", view.getPLVideoTextureView().isPlaying());
        Device.tap(video, R.id.video_play);
        View replay = video.findViewById(R.id.replay_layout);
        Device.waitUntil("end countdown", replay::isShown);
        Device.tap(video, R.id.replay_layout);
        assertTrue("played again", view.getPLVideoTextureView().isPlaying());
        assertEquals(View.GONE, video.findViewById(R.id.video_loading_view).getVisibility());
        assertFalse(replay.isShown());
        Device.waitUntil("end countdown", replay::isShown);
        Device.waitUntil("homework", () -> video.isFinishing() && routed("/picbook/homework"));
    }

    @Test
    public void aLessonWithoutQuestionsEndsInTaskComplete() {
        VideoActivity video = openVideo("Colours");
        Device.waitUntil("task complete", () -> video.isFinishing() && routed("/picbook/taskComplete"));
    }
}
