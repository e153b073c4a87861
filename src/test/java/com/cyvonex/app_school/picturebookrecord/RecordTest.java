/*
 * Robolectric tests for the record screen, reached from The Little Cat's details page through
 * either the record or the evaluate button. openRecordScreen sets up wifi, grants microphone
 * permission, reuses PicBookTest.openFromHome, and confirms the quota dialog on the evaluate path.
 * It returns once the record pager has an adapter. page finds a pager child by a view id and,
 * optionally, its text, because pages are looked up among the views the pager has attached. The
 * PageWebView shadow serves the preview screen, and the Microphone is turned off after each test.
 */
package com.cyvonex.app_school.picturebookrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.base.BaseWebViewActivity;
import com.cyvonex.app_school.picturebook.PicBookTest;
import com.cyvonex.app_school.picturebookinfo.PicBookInfoActivity;
import com.cyvonex.app_school.picturebookrecord.ui.PictureBookRecordActivity;
import com.cyvonex.app_school.picturebookrecord.view.RecordViewPager;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.testing.Microphone;
import com.cyvonex.app_school.testing.PageWebView;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class RecordTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Microphone.off();
    }

    private PictureBookRecordActivity openRecordScreen(int button) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The record screen needs RECORD_AUDIO, so the permission is granted before any button is
        // tapped.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        PicBookTest.openFromHome(app, "The Little Cat");
        PicBookInfoActivity info = Device.next(PicBookInfoActivity.class);
        Device.waitUntil("details", () -> info.findViewById(R.id.layoutContent).getVisibility() == View.VISIBLE);
        Device.tap(info, button);
        // Evaluating first shows the quota dialog, and its negative button goes ahead.
        if (button == R.id.btnEvaluate) {
            Device.waitUntil("the quota dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_negative).performClick();
        }
        PictureBookRecordActivity record = Device.next(PictureBookRecordActivity.class);
        Device.waitUntil("pages", () -> ((RecordViewPager) record.findViewById(R.id.vpRecord)).getAdapter() != null);
        return record;
    }

    /** The pager's page that holds a view with the id (and the text). */
    private static View page(RecordViewPager pager, int id, String text) {
        // Only the pager's attached children are searched. A page that is not attached yields
        // null, which the callers' waits treat as not ready yet.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View view = pager.getChildAt(i).findViewById(id);
            // A null text matches any page containing the id. This is how the end page is found by
            // its button alone.
            if (view != null && (text == null || text.equals(((TextView) view).getText().toString()))) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void recordsEachPageToMp3AndSubmitsTheAudioBook() {
        // Counting first lets the later check look for exactly one new audio book, whatever the
        // backend already held.
        int before = Backend.get().audioBooks().size();
        PictureBookRecordActivity record = openRecordScreen(R.id.btnRecord);
        RecordViewPager pager = record.findViewById(R.id.vpRecord);
        String[] texts = {"I see a little cat", "The cat is looking for its mother", "Here she is"};
        // One page per sentence plus an end page that holds btnSaveAndPreview.
        assertEquals(texts.length + 1, pager.getAdapter().getCount());
        for (int i = 0; i < texts.length; i++) {
            int index = i;
            // The page must be both current and attached before its buttons are used.
            Device.waitUntil("page " + i, () -> pager.getCurrentItem() == index && page(pager, R.id.txtRef, texts[index]) != null);
            View page = page(pager, R.id.txtRef, texts[i]);
            // The sound is queued before record is tapped. The second tap waits until the
            // microphone has drained, so each page's recording contains all of it.
            Microphone.hear(Microphone.tone(44100, 1, 4000));
            page.findViewById(R.id.record_button).performClick();
            Device.waitUntil("the microphone heard", Microphone::drained);
            page.findViewById(R.id.record_button).performClick();
            // The replay layout appears once the page's recording is done. Next then moves the
            // pager on.
            Device.waitUntil("page " + i + " recorded", () -> page.findViewById(R.id.layoutReplay).getVisibility() == View.VISIBLE);
            page.findViewById(R.id.layoutNext).performClick();
        }
        Device.waitUntil("the end page", () -> pager.getCurrentItem() == texts.length);
        page(pager, R.id.btnSaveAndPreview, null).findViewById(R.id.btnSaveAndPreview).performClick();
        Device.waitUntil("the audio book", () -> Backend.get().audioBooks().size() == before + 1);
        BaseWebViewActivity preview = Device.next(BaseWebViewActivity.class);
        // The audio book is submitted, and a web page opens with ?preview=1 in its url.
        assertTrue(preview.getIntent().getStringExtra("url").contains("?preview=1"));
        Device.waitUntil("the preview", () -> "The Little Cat".equals(Device.text(preview, R.id.tv_title)));

        // The new book sits at index before, just after the ones counted at the start.
        JsonObject book = Backend.get().audioBooks().get(before);
        assertEquals("201", book.get("book_id").getAsString());
        assertEquals("tape", book.get("type").getAsString());
        assertEquals(texts.length, book.getAsJsonArray("pages").size());
        for (int i = 0; i < texts.length; i++) {
            // Each page's student_audio_fid is mapped to its upload key. That key must end in
            // .mp3, and the decoded file must last more than 0.9 s at 44100.
            String key = Backend.get().syncedKey(book.getAsJsonArray("pages").get(i).getAsJsonObject().get("student_audio_fid").getAsString());
            byte[] mp3 = Backend.get().uploads().file(key);
            assertTrue(key, key.endsWith(".mp3") && Microphone.mp3Seconds(mp3, 44100) > 0.9);
        }
    }

    @Test
    public void evaluatingShowsTheSpeechSdksLicenceRefusal() {
        SpHelper.putBoolean2(AppPreferences.getInstance(app).evaluationGuide, true);
        RecordViewPager pager = openRecordScreen(R.id.btnEvaluate).findViewById(R.id.vpRecord);
        Device.waitUntil("page 0", () -> page(pager, R.id.txtRef, "I see a little cat") != null);
        View page = page(pager, R.id.txtRef, "I see a little cat");
        Microphone.hear(Microphone.tone(16000, 1, 4000));
        page.findViewById(R.id.record_button).performClick();
        Device.waitUntil("the refusal", () -> ShadowToast.getLatestToast() != null
                && "听不懂你说的什么，请重新录制～".equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));
        // After the refusal the replay layout stays INVISIBLE, so the page has no recording to
        // play.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.layoutReplay).getVisibility());
    }
}
