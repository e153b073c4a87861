package com.cyvonex.app_school.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cyvonex.app_school.testing.Device.text;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.achievement.activity.TaskCompleteActivity;
import com.cyvonex.app_school.homework.view.HomeworkActivity;
import com.cyvonex.app_school.homework.view.PicbookHomworkFinishActivity;
import com.cyvonex.app_school.picturebook.PicBookTest;
import com.cyvonex.app_school.picturebookinfo.PicBookInfoActivity;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.speech.AcEngine;
import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.testing.Microphone;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.app_school.video.activity.VideoActivity;
import com.google.gson.JsonObject;
import com.lanvatia.AIEngine;
import com.lanvatia.core.Engine;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PicBookInfoActivity info;

    @Before
    public void online() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SpHelper.putBoolean2(AppPreferences.getInstance(app).evaluationGuide, true);
        // the read-aloud's first-visit guide bounces Integer.MAX_VALUE times, which Robolectric's
        // view animation runner plays on, frame after frame, so the looper never runs dry: seen
        SpHelper.putBoolean2(AppPreferences.getInstance(app).followReadRecordGuide, true);
    }

    @After
    public void tearDown() {
        Microphone.off();
    }

    private static int shownRes(Activity activity, int id) {
        ImageView image = activity.findViewById(id);
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** From the app's start: the book's card, its page, then its exercise. */
    private HomeworkActivity openBookExercise() {
        PicBookTest.openFromHome(app, "The Little Cat");
        info = Device.next(PicBookInfoActivity.class);
        Device.waitUntil("details", () -> info.findViewById(R.id.layoutContent).getVisibility() == View.VISIBLE);
        Device.tap(info, R.id.btnHomework);
        return Device.next(HomeworkActivity.class);
    }

    /** A choice question shown: its four pictures loaded and its audio played. */
    private static void waitForChoices(HomeworkActivity homework) {
        int[] pictures = {R.id.choose_answer_0_image, R.id.choose_answer_1_image, R.id.choose_answer_2_image, R.id.choose_answer_3_image};
        Device.waitUntil("the question", () -> homework.findViewById(R.id.homework_content_container).isShown());
        for (int id : pictures) {
            assertNotNull(((ImageView) homework.findViewById(id)).getDrawable());
        }
    }

    @Test
    public void listenAndChooseMarksTheAnswerThenGoesOn() {
        HomeworkActivity homework = openBookExercise();
        waitForChoices(homework);
        assertEquals("听音选图", text(homework, R.id.homework_title_text));
        assertEquals("1/2", text(homework, R.id.homework_page_index_text) + text(homework, R.id.homework_page_total_text));
        assertEquals("Where is the little cat?", text(homework, R.id.txt_desc));

        Device.tap(homework, R.id.choose_answer_1_image);
        assertEquals(R.drawable.icon_choose_right, shownRes(homework, R.id.float_1_image));
        Device.waitUntil("great job", () -> shownRes(homework, R.id.homework_result_level_image) == R.drawable.result_notice_great_job
                && homework.findViewById(R.id.homework_result_level_image).isShown());
        Device.waitUntil("the next question", () -> homework.findViewById(R.id.follow_read_text) != null
                && "Here she is".equals(text(homework, R.id.follow_read_text)));
        assertEquals("听后跟读", text(homework, R.id.homework_title_text));
        assertEquals("2/2", text(homework, R.id.homework_page_index_text) + text(homework, R.id.homework_page_total_text));

        Device.tap(homework, R.id.super_head_back_button);
        Dialog leave = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.homework_return), ((TextView) leave.findViewById(R.id.tv_dialog_msg)).getText().toString());
        leave.findViewById(R.id.btn_dialog_negative).performClick();
        assertTrue("left", homework.isFinishing());
    }

    @Test
    public void listenAndReadAloudIsRefusedByTheLicenceAndScoredBehindIt() throws Exception {
        HomeworkActivity homework = openBookExercise();
        waitForChoices(homework);
        Device.tap(homework, R.id.choose_answer_0_image);
        assertEquals(R.drawable.icon_choose_error, shownRes(homework, R.id.float_0_image));
        assertEquals(R.drawable.icon_choose_right, shownRes(homework, R.id.float_1_image));
        Device.waitUntil("the read-aloud played", () -> homework.findViewById(R.id.follow_read_text) != null
                && homework.findViewById(R.id.homework_content_container).isShown());

        // the speech SDK refuses this app: no provision file, no key
        Device.tap(homework, R.id.record_button);
        Device.waitUntil("the refusal", () -> app.getString(R.string.record_failed).equals(ShadowToast.getTextOfLatestToast()));

        // behind the check: the engine handle a licensed start would hand out
        Field instance = AcEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object engine = instance.get(null);
        java.lang.reflect.Constructor<Engine> handle = Engine.class.getDeclaredConstructor(AIEngine.class);
        handle.setAccessible(true);
        set(engine, "engine", handle.newInstance(new AIEngine()));
        set(engine, "initState", enumValue("com.cyvonex.app_school.speech.AcEngine$InitState", "READY"));
        Microphone.hear(Microphone.tone(16000, 1.2, 8000));
        Device.tap(homework, R.id.record_button);
        Device.waitUntil("the microphone's samples read", Microphone::drained);
        Device.tap(homework, R.id.record_button);
        Device.waitUntil("scored", () -> homework.findViewById(R.id.follow_read_finish_layout).isShown());
        // three words heard in full
        assertEquals(R.drawable.result_notice_fantastic, shownRes(homework, R.id.homework_result_level_image));
        Device.waitUntil("the recording played back", () -> shownRes(homework, R.id.follow_read_replay_image) == R.drawable.replay_playing_animlist);
        assertEquals("完成", text(homework, R.id.txt_follow_read_finish));

        Device.tap(homework, R.id.follow_read_finish_button);
        PicbookHomworkFinishActivity finish = Device.next(PicbookHomworkFinishActivity.class);
        Device.waitUntil("graded", () -> finish.findViewById(R.id.layoutContent).getVisibility() == View.VISIBLE);
        assertEquals("The Little Cat", text(finish, R.id.txtTitle));
        assertEquals("1", text(finish, R.id.txtCorrect));
        assertEquals("1", text(finish, R.id.txtIncorrect));
        assertEquals("50%", text(finish, R.id.txtScore));
        List<JsonObject> exercises = Backend.get().exercises();
        assertEquals(1, exercises.size());
        assertEquals("[{\"question_id\":\"q2011\",\"answer\":\"a2011\"},{\"question_id\":\"q2012\",\"answer\":\"100/100\"}]",
                exercises.get(0).get("answers").toString());
        Device.waitUntil("the book's page shows the exercise done", () -> R.drawable.bg_btn_pickbook_unenabled
                == shadowOf(info.findViewById(R.id.btnHomework).getBackground()).getCreatedFromResId());
        Device.waitUntil("ad", () -> finish.findViewById(R.id.btn_close).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aLessonsAnswersEarnStarsToShare() {
        PicBookTest.openFromHome(app, "Hello Song");
        Device.next(VideoActivity.class);
        HomeworkActivity homework = Device.next(HomeworkActivity.class);
        waitForChoices(homework);
        Device.tap(homework, R.id.choose_answer_0_image);

        TaskCompleteActivity done = Device.next(TaskCompleteActivity.class);
        Device.waitUntil("stars", () -> done.findViewById(R.id.star_layout).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.complete_task_tip3), text(done, R.id.complete_task_tip));
        assertEquals("203", Backend.get().exercises().get(0).get("lesson").getAsString());
        assertEquals(1, Backend.get().exercises().get(0).get("correct").getAsInt());
        Device.waitUntil("ad", () -> done.findViewById(R.id.btn_close).getVisibility() == View.VISIBLE);

        Device.tap(done, R.id.share_task);
        Device.waitUntil("share dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.share_to_friends).performClick();
        Device.waitUntil("share reported", () -> Backend.get().shares().size() == 1);
        assertEquals("203", Backend.get().shares().get(0).get("lesson").getAsString());
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(String type, String name) throws ClassNotFoundException {
        return Enum.valueOf((Class) Class.forName(type), name);
    }
}
