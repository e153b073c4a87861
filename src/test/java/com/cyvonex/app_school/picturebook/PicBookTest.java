/*
 * Robolectric tests that take the picture-book flow from the home screen to a book's details page,
 * and from there to the reader, the evaluation quota dialog, the finish screen and its share. They
 * check views, stored preferences and what Backend recorded. openFromHome signs in, launches the
 * splash screen and opens a named card in home's second tab. openBook then waits until the details
 * content is visible, so each test starts on a loaded PicBookInfoActivity. Each test first sets
 * the active network through onNetwork. dialogSaying polls until the latest dialog shows an exact
 * message, then returns that dialog so the test can press one of its buttons.
 */
package com.cyvonex.app_school.picturebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cyvonex.app_school.testing.Device.text;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.framework.SplashActivity;
import com.cyvonex.app_school.framework.mainmvp.PopupTest;
import com.cyvonex.app_school.framework.mainmvp.view.MainActivity;
import com.cyvonex.app_school.picturebookinfo.PicBookInfoActivity;
import com.cyvonex.app_school.picturebookrecord.ui.PictureBookRecordActivity;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.app_school.video.ui.PlayVideoView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PicBookTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Installs a connected NetworkInfo of the given type, such as TYPE_WIFI or TYPE_MOBILE, as the
     * shadow ConnectivityManager's active network. Whatever the app reads as its connection after
     * this call comes from this object. Passing null directly to the shadow, as the offline test
     * does, removes it.
     */
    private void onNetwork(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** From the app's start, once home's start-up has ended with the gift, taps the lesson's card in the tab of lessons not started. */
    public static void openFromHome(Application app, String lessonName) {
        Device.signIn();
        Device.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        MainActivity home = Device.next(MainActivity.class);
        // The tab is only touched after home's start-up has produced the gift, so the list read
        // below belongs to a home screen that has finished starting up.
        Device.waitUntil("home's start-up", () -> PopupTest.gift(home) != null);
        RecyclerView list = home.findViewById(R.id.mRecyclerView);
        Device.waitUntil("lessons", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        ((ViewGroup) home.findViewById(R.id.mTabLayout)).getChildAt(1).performClick();
        // Tapping the second tab switches the adapter to lessons not started, which must hold
        // exactly 6 cards. The loop below uses the same bound, so a lesson in a seventh or later
        // position is never reached and ends in the AssertionError.
        Device.waitUntil("lessons not started", () -> list.getAdapter().getItemCount() == 6);
        for (int i = 0; i < 6; i++) {
            // findViewHolderForAdapterPosition returns null for a position that is not laid out.
            // The test scrolls first and then waits until the holder is bound.
            list.scrollToPosition(i);
            // A copy of i that is effectively final, so the lambda can capture it.
            int position = i;
            Device.waitUntil("card " + i, () -> list.findViewHolderForAdapterPosition(position) != null);
            View card = list.findViewHolderForAdapterPosition(i).itemView;
            // The card's title has to equal the lesson name exactly. The first matching card is
            // clicked and the search stops there.
            if (lessonName.equals(((TextView) card.findViewById(R.id.title)).getText().toString())) {
                card.performClick();
                return;
            }
        }
        throw new AssertionError("no card for " + lessonName);
    }

    /**
     * Opens the lesson from home and returns its details page once layoutContent is visible, which
     * is taken as the sign that the details have loaded.
     */
    private PicBookInfoActivity openBook(String lessonName) {
        openFromHome(app, lessonName);
        PicBookInfoActivity info = Device.next(PicBookInfoActivity.class);
        View content = info.findViewById(R.id.layoutContent);
        Device.waitUntil("details", () -> content.getVisibility() == View.VISIBLE);
        return info;
    }

    /**
     * Only the latest dialog is examined, and tv_dialog_msg must match the message character for
     * character, including any \n. An older dialog with the same text does not satisfy the wait.
     */
    private static Dialog dialogSaying(String message) {
        Device.waitUntil("dialog: " + message, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_msg)).getText().toString()));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsABooksDetailsGuideAndPreview() {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        PicBookInfoActivity info = openBook("Red Bus");
        assertEquals("Red Bus", text(info, R.id.txtTitle));
        assertEquals("The red bus goes to school.", text(info, R.id.txtPickbookIntroduce));
        assertEquals(View.VISIBLE, info.findViewById(R.id.btnLearn).getVisibility());
        // For Red Bus the exercise button is expected to be hidden while the learn button shows.
        assertEquals("no exercise in this lesson", View.GONE, info.findViewById(R.id.btnHomework).getVisibility());
        // Tapping the introduction header hides the description text, as the next assertion
        // checks.
        Device.tap(info, R.id.layoutPickbookIntroduce);
        assertEquals("description folded", View.GONE, info.findViewById(R.id.txtPickbookIntroduce).getVisibility());

        // first visit: the guide overlay points at the evaluate button, and the preview waits for it
        ViewGroup decor = (ViewGroup) info.getWindow().getDecorView();
        // The guide is an overlay added to the window's decor view, so a second decor child means
        // the guide is showing.
        Device.waitUntil("guide", () -> decor.getChildCount() == 2);
        PlayVideoView video = info.findViewById(R.id.videoView);
        // The video preview must not have started while the guide is up.
        assertFalse(video.getPLVideoTextureView().isPlaying());
        ViewGroup guide = (ViewGroup) decor.getChildAt(1);
        // Clicking the overlay's last child dismisses the guide. After that the decor view has one
        // child again, and the evaluationGuide preference is true.
        guide.getChildAt(guide.getChildCount() - 1).performClick();
        assertEquals(1, decor.getChildCount());
        assertTrue(SpHelper.getBoolean(AppPreferences.getInstance(app).evaluationGuide));
        // Only after the guide is dismissed does the video preview start playing.
        Device.waitUntil("preview playing", () -> video.getPLVideoTextureView().isPlaying());
    }

    @Test
    public void anImagePreviewStaysAfterTheGuide() {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        // The Little Cat's preview is an image. Once the loading view is gone, the cover is
        // visible and the video view stays hidden.
        PicBookInfoActivity info = openBook("The Little Cat");
        ViewGroup decor = (ViewGroup) info.getWindow().getDecorView();
        Device.waitUntil("guide", () -> decor.getChildCount() == 2);
        ViewGroup guide = (ViewGroup) decor.getChildAt(1);
        guide.getChildAt(guide.getChildCount() - 1).performClick();
        Device.waitUntil("cover loaded", () -> info.findViewById(R.id.viewVideoLoading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, info.findViewById(R.id.imgCover).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.videoView).getVisibility());
    }

    @Test
    public void evaluatesWithinTheDailyQuota() {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        // Setting evaluationGuide to true beforehand keeps the guide overlay from appearing over
        // the page.
        SpHelper.putBoolean2(AppPreferences.getInstance(app).evaluationGuide, true);
        // One evaluation already recorded for pupil 1001 on lesson 201, so the dialog's count
        // reads 1.
        Backend.get().recordEvaluation("1001", "201");
        PicBookInfoActivity info = openBook("The Little Cat");
        // The clock icon on the evaluate button stays hidden while the day's quota still has room.
        assertEquals(View.GONE, info.findViewById(R.id.imgClockEvaluate).getVisibility());
        Device.tap(info, R.id.btnEvaluate);
        // In this dialog the negative button is the one that goes ahead and starts the evaluation.
        dialogSaying("每天只能测评3次，您已测评1次。\n确定要测评吗？").findViewById(R.id.btn_dialog_negative).performClick();
        Device.waitUntil("the record screen", () -> {
            // Each getNextStartedActivity call takes one started intent off the queue, so the wait
            // walks the queue until the record screen's intent appears. That intent must carry
            // recordTag "evaluate".
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && PictureBookRecordActivity.class.getName().equals(started.getComponent().getClassName())
                    && "evaluate".equals(started.getStringExtra("recordTag"));
        });

        // Two more recorded evaluations bring the count to 3, the limit the dialog text states.
        Backend.get().recordEvaluation("1001", "201");
        Backend.get().recordEvaluation("1001", "201");
        info.finish();
        // The page is reopened through the router path "/picbook/info" with lessonId 201, so it
        // loads the count afresh instead of keeping the first visit's value.
        RouterManager.getInstance().buildPostcard("/picbook/info").withString("lessonId", "201").navigation();
        info = Device.next(PicBookInfoActivity.class);
        View content = info.findViewById(R.id.layoutContent);
        Device.waitUntil("details", () -> content.getVisibility() == View.VISIBLE);
        // With the quota used up, the clock icon shows.
        assertEquals("quota used up", View.VISIBLE, info.findViewById(R.id.imgClockEvaluate).getVisibility());
        Device.tap(info, R.id.btnEvaluate);
        // Tapping now only shows the used-up dialog. No record screen is expected.
        dialogSaying("每天只能测评3次，您已用完，\n明天再来哦！");
    }

    @Test
    public void readsABookToTheEndAndSubmitsTheReading() {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        PicBookInfoActivity info = openBook("The Little Cat");
        Device.tap(info, R.id.btnLearn);
        PictureBookActivity reader = Device.next(PictureBookActivity.class);
        Device.waitUntil("the book", () -> "The Little Cat".equals(text(reader, R.id.tv_title)));
        // The reader starts on page 1 of 3.
        assertEquals("第1页", text(reader, R.id.tx_pager_number1));
        assertEquals("共3页", text(reader, R.id.tx_pager_number2));
        // each page's reading turns to the next; the last one starts the countdown
        Device.waitUntil("page 3", () -> "第3页".equals(text(reader, R.id.tx_pager_number1)));
        // On page 3 of 3 the page bar's progress is at 100.
        assertEquals(100, ((SeekBar) reader.findViewById(R.id.seek_bar)).getProgress());
        Device.waitUntil("end countdown", () -> reader.findViewById(R.id.finish_layout).getVisibility() == View.VISIBLE);

        // When the countdown ends, the finish screen opens and the reader is already finishing.
        PicBookReadFinishActivity finish = Device.next(PicBookReadFinishActivity.class);
        assertTrue(reader.isFinishing());
        Device.waitUntil("read recorded", () -> finish.findViewById(R.id.layoutContent).getVisibility() == View.VISIBLE);
        assertEquals("The Little Cat", text(finish, R.id.txtTitle));
        // Exactly one reading is posted. It carries lesson 201, the info page's currentSession as
        // uuid, and a duration of at least 1.
        List<JsonObject> reads = Backend.get().reads();
        assertEquals(1, reads.size());
        assertEquals("201", reads.get(0).get("lesson").getAsString());
        assertEquals("the info page's session", PicBookInfoActivity.currentSession, reads.get(0).get("uuid").getAsString());
        assertTrue(reads.get(0).get("duration").getAsInt() >= 1);
        // The details page still behind the reader learns that the book was read and switches
        // btnLearn to the unenabled background drawable.
        Device.waitUntil("the book's page shows it read", () -> R.drawable.bg_btn_pickbook_unenabled
                == shadowOf(info.findViewById(R.id.btnLearn).getBackground()).getCreatedFromResId());
        // the ending ad
        Device.waitUntil("ad", () -> finish.findViewById(R.id.btn_close).getVisibility() == View.VISIBLE);

        // Sharing to friends posts one share, with sns 1.
        Device.tap(finish, R.id.btnShare);
        Device.waitUntil("share dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.share_to_friends).performClick();
        Device.waitUntil("share reported", () -> Backend.get().shares().size() == 1);
        assertEquals(1, Backend.get().shares().get(0).get("sns").getAsInt());
    }

    @Test
    public void changesSpeedVolumeAndPageByHand() {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        PicBookInfoActivity info = openBook("The Little Cat");
        Device.tap(info, R.id.btnLearn);
        PictureBookActivity reader = Device.next(PictureBookActivity.class);
        Device.waitUntil("pages", () -> "共3页".equals(text(reader, R.id.tx_pager_number2)));
        // auto turn off
        Device.tap(reader, R.id.ig_auto_play);
        // Tapping the auto-play icon turns automatic page turning off and shows a toast saying so.
        assertEquals("已关闭自动翻页", Device.lastToast());

        // Four speed states are seen across three taps: the start label, the label after one tap,
        // and the label after three taps. The test relies only on these three readings, not on any
        // full cycle order.
        assertEquals("原速", text(reader, R.id.btnAudioSpeed));
        Device.tap(reader, R.id.btnAudioSpeed);
        assertEquals("慢速", text(reader, R.id.btnAudioSpeed));
        Device.tap(reader, R.id.btnAudioSpeed);
        Device.tap(reader, R.id.btnAudioSpeed);
        assertEquals("speeds go round", "快速", text(reader, R.id.btnAudioSpeed));
        // After these taps the stored audioSpeed preference reads 0, and the tip layout is not
        // showing.
        assertEquals(0, SpHelper.getInt(AppPreferences.getInstance(app).audioSpeed));
        assertEquals(View.GONE, reader.findViewById(R.id.layoutTip).getVisibility());

        // Tapping the mute icon opens the volume bar.
        Device.tap(reader, R.id.mute_image_view);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.sound_seekbar_layout).getVisibility());
        SeekBar volume = reader.findViewById(R.id.mySeekBar);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // setProgress alone is not reported as a user change, so the test calls the listener
        // itself with fromUser true. The stream's music volume then becomes 3.
        volume.setProgress(3);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The label shows the volume as a whole percent of the bar's maximum, using integer
        // division. For example, with a maximum of 15 it would be 3 * 100 / 15 = 20.
        assertEquals(String.valueOf(3 * 100 / volume.getMax()), text(reader, R.id.txtSoundIntensity));

        SeekBar pages = reader.findViewById(R.id.seek_bar);
        pages.setProgress(80);
        // Dropping the page bar at 80 jumps to page 3 of 3. The bar is then set to 100, page 3's
        // position, so it shows the page reached rather than where it was released.
        shadowOf(pages).getOnSeekBarChangeListener().onStopTrackingTouch(pages);
        assertEquals("80 % of 3 pages is the last", "第3页", text(reader, R.id.tx_pager_number1));
        assertEquals(100, pages.getProgress());
    }

    @Test
    public void aBookWhoseQuestionsThisVersionCannotShowAsksToUpgrade() {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        SpHelper.putBoolean2(AppPreferences.getInstance(app).evaluationGuide, true);
        PicBookInfoActivity info = openBook("Red Bus");
        Device.tap(info, R.id.btnLearn);
        PictureBookActivity reader = Device.next(PictureBookActivity.class);
        // Red Bus's questions cannot be shown by this version. The reader opens the upgrade tip,
        // and its neutral button closes the reader.
        dialogSaying(app.getString(R.string.str_update_tip)).findViewById(R.id.btn_dialog_neutral).performClick();
        Device.waitUntil("reader closed", reader::isFinishing);
    }

    @Test
    public void readerOfflineShowsTheNetErrorAndRetriesOnATap() {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        PicBookInfoActivity info = openBook("The Little Cat");
        // The network goes away after the details have loaded, so the failure happens in the
        // reader itself.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Device.tap(info, R.id.btnLearn);
        PictureBookActivity reader = Device.next(PictureBookActivity.class);
        // The reader opens with its network error layout showing.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.error_net_layout).getVisibility());
        onNetwork(ConnectivityManager.TYPE_WIFI);
        // Once the network is back, tapping the error layout retries. The pages load, and the
        // error layout hides.
        Device.tap(reader, R.id.error_net_layout);
        Device.waitUntil("pages", () -> "共3页".equals(text(reader, R.id.tx_pager_number2)));
        assertEquals(View.GONE, reader.findViewById(R.id.error_net_layout).getVisibility());
    }

    @Test
    public void asksBeforeReadingOnMobileData() {
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        PicBookInfoActivity info = openBook("The Little Cat");
        Device.tap(info, R.id.btnLearn);
        PictureBookActivity reader = Device.next(PictureBookActivity.class);
        // On mobile data the reader first asks before reading. Its negative button continues, and
        // pages then turn by themselves to page 2.
        dialogSaying("当前是移动网络，继续阅读会消耗流量，是否继续？")
                .findViewById(R.id.btn_dialog_negative).performClick();
        Device.waitUntil("page 2", () -> "第2页".equals(text(reader, R.id.tx_pager_number1)));
    }
}
