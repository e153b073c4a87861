package com.cyvonex.app_school.framework.mycenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cyvonex.app_school.testing.Device.text;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.framework.LoginActivity;
import com.cyvonex.app_school.framework.SplashActivity;
import com.cyvonex.app_school.framework.avatar.SelectAvatarActivity;
import com.cyvonex.app_school.framework.mainmvp.PopupTest;
import com.cyvonex.app_school.framework.mainmvp.view.MainActivity;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MyCentreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** From the app's start: splash, home, once its start-up has ended with the gift, then the child's header. */
    private MeActivity openMe(String studentId) {
        Device.signIn(studentId);
        Device.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        MainActivity home = Device.next(MainActivity.class);
        Device.waitUntil("home's start-up", () -> PopupTest.gift(home) != null);
        Device.tap(home, R.id.mBabyInfoLayout);
        return Device.next(MeActivity.class);
    }

    private static JsonObject student(String id) {
        return com.google.gson.JsonParser.parseString(Backend.get().studentJson(id)).getAsJsonObject();
    }

    private static void loaded(Activity activity) {
        Device.waitUntil("saved", () -> activity.findViewById(R.id.loadingView).getVisibility() == View.GONE);
    }

    @Test
    public void editsNameGenderAgeAvatarAndGrade() {
        MeActivity me = openMe("1001");
        Device.tap(me, R.id.mNameLayout);
        Device.type(me, R.id.edit_english_name, "");
        assertFalse(me.findViewById(R.id.save).isEnabled());
        Device.type(me, R.id.edit_english_name, "小亮");
        assertTrue(me.findViewById(R.id.save).isEnabled());
        Device.tap(me, R.id.save);
        loaded(me);
        assertEquals("小亮", text(me, R.id.tv_name));

        Device.tap(me, R.id.mGenderLayout);
        Device.tap(me, R.id.girl_layout);
        loaded(me);
        assertEquals("女孩", text(me, R.id.mGenderText));

        Device.tap(me, R.id.mAgeLayout);
        GridView ages = me.findViewById(R.id.age_grid_view);
        ages.performItemClick(ages.getChildAt(5), 5, 5);
        loaded(me);
        assertEquals("9岁", text(me, R.id.mAgeText));

        Device.tap(me, R.id.mAvatarLayout);
        GridView icons = me.findViewById(R.id.icon_grid_view);
        icons.performItemClick(icons.getChildAt(2), 2, 2);
        loaded(me);
        assertEquals(View.GONE, me.findViewById(R.id.edit_icon_view).getVisibility());

        Device.tap(me, R.id.mBabyGrade);
        View wheel = me.findViewById(R.id.dialog_grade).findViewById(R.id.layout_grade);
        float rowBelow = wheel.getHeight() / 2f + wheel.getHeight() / 5f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, rowBelow, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, rowBelow, 0));
        me.findViewById(R.id.dialog_grade).findViewById(R.id.btn_complete).performClick();
        loaded(me);
        assertEquals("二年级2班", text(me, R.id.mGradeText));

        JsonObject saved = student("1001");
        assertEquals("小亮", saved.get("zh_name").getAsString());
        assertEquals(0, saved.get("gender").getAsInt());
        assertEquals(9, saved.get("age").getAsInt());
        assertEquals("03", saved.get("avatar").getAsString());
        assertEquals(2, saved.get("grade_num").getAsInt());
        assertEquals("the class home shows", "二年级2班", saved.get("new_class_name").getAsString());
        assertEquals("03", LoginManager.getInstance(app).getAvatar());
    }

    /** Picks a photo through the avatar dialog's album button, as the system's picker answers. */
    private void pickPhoto(MeActivity me, byte[] photo) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Device.tap(me, R.id.mAvatarLayout);
        GridView icons = me.findViewById(R.id.icon_grid_view);
        int last = icons.getAdapter().getCount() - 1;
        icons.performItemClick(icons.getChildAt(last), last, last);
        Device.tap(me, R.id.layout_open);
        SelectAvatarActivity select = Device.next(SelectAvatarActivity.class);
        ShadowActivity.IntentForResult picker = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(photo));
        shadowOf(select).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(select.isFinishing());
        shadowOf(me).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    @Test
    public void uploadsAPhotoAvatar() {
        MeActivity me = openMe("1001");
        byte[] photo = "a photo of me".getBytes(StandardCharsets.UTF_8);
        pickPhoto(me, photo);
        Device.waitUntil("the synced avatar", () -> "0".equals(LoginManager.getInstance(app).getAvatar()));
        loaded(me);

        assertEquals("头像上传成功", Device.lastToast());
        String url = student("1001").get("avatar_url").getAsString();
        assertEquals(url, LoginManager.getInstance(app).getAvatarUrl());
        assertArrayEquals(photo, Backend.get().uploads().file(url.substring(url.indexOf("/media/") + 7)));
    }

    @Test
    public void joinsASchoolThenLogsOut() {
        MeActivity me = openMe("1005");
        assertEquals(View.GONE, me.findViewById(R.id.mBabyGrade).getVisibility());
        Device.tap(me, R.id.mScholl_migration);
        Device.type(me, R.id.edit_migration, "MOON2024");
        me.findViewById(R.id.mEditMigrationView).findViewById(R.id.btn_complete).performClick();
        Device.waitUntil("success", () -> me.findViewById(R.id.mMigrationSchoolSuccessView).getVisibility() == View.VISIBLE);
        assertEquals("月亮湾小学", student("1005").get("school_name").getAsString());

        Device.tap(me, R.id.btn_logout);
        Device.next(LoginActivity.class);
        Device.waitUntil("tokens cleared", () -> LoginManager.getInstance(app).getAccessToken().isEmpty());
    }

    @Test
    public void aWrongSchoolCodeIsRefused() {
        MeActivity me = openMe("1005");
        Device.tap(me, R.id.mScholl_migration);
        Device.type(me, R.id.edit_migration, "NOPE");
        me.findViewById(R.id.mEditMigrationView).findViewById(R.id.btn_complete).performClick();
        loaded(me);
        assertEquals("邀请码无效", Device.lastToast());
        assertEquals(View.GONE, me.findViewById(R.id.mMigrationSchoolSuccessView).getVisibility());
        assertFalse(student("1005").get("is_in_school").getAsBoolean());
    }

    private static int cells(View page) {
        GridView grid = page.findViewById(R.id.mGridView);
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    @Test
    public void pagesTheRecordingsAndDeletesOneOfABook() {
        MeActivity me = openMe("1001");
        Device.tap(me, R.id.tv_cartoon);
        ViewPager pager = me.findViewById(R.id.layout_record_books).findViewById(R.id.vp_record_books);
        Device.waitUntil("the first page", () -> pager.getChildCount() > 0 && cells(pager.getChildAt(0)) == 8);
        assertEquals(2, pager.getAdapter().getCount());
        Device.tap(me, R.id.iv_right);
        Device.waitUntil("the last page: one book and the add cell", () -> pager.getCurrentItem() == 1
                && pager.getChildCount() > 1 && cells(pager.getChildAt(1)) == 2);

        pager.setCurrentItem(0);
        Device.waitUntil("the first page again", () -> pager.getCurrentItem() == 0);
        GridView grid = pager.getChildAt(0).findViewById(R.id.mGridView);
        assertEquals("Hello", text(grid.getChildAt(0), R.id.tv_name));
        assertEquals("2", text(grid.getChildAt(0), R.id.tv_count));
        grid.getChildAt(0).findViewById(R.id.layout_audio).performClick();
        OneRecordBookActivity book = Device.next(OneRecordBookActivity.class);
        ListView records = book.findViewById(R.id.lv_records);
        Device.waitUntil("its two recordings", () -> records.getAdapter() != null && records.getChildCount() == 2);
        assertEquals(View.VISIBLE, book.findViewById(R.id.layout_add).getVisibility());

        records.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_dialog_negative).performClick();
        Device.waitUntil("one left", () -> records.getChildCount() == 1);
        assertEquals(1, Backend.get().audioBooks().stream().filter(a -> a.get("book_id").getAsString().equals("101")).count());

        Device.tap(book, R.id.layout_add);
        assertTrue(book.isFinishing());
    }

    @Test
    public void aBookWithThreeRecordingsOffersNoAddAndItsLastDeleteClosesIt() {
        MeActivity me = openMe("1001");
        Backend.get().audioBooks().removeIf(a -> !a.get("book_id").getAsString().equals("102") && a.get("type").getAsString().equals("tape"));
        Device.tap(me, R.id.tv_cartoon);
        ViewPager pager = me.findViewById(R.id.layout_record_books).findViewById(R.id.vp_record_books);
        Device.waitUntil("one book and the add cell", () -> pager.getChildCount() > 0 && cells(pager.getChildAt(0)) == 2);
        ((GridView) pager.getChildAt(0).findViewById(R.id.mGridView)).getChildAt(0).findViewById(R.id.layout_audio).performClick();
        OneRecordBookActivity book = Device.next(OneRecordBookActivity.class);
        ListView records = book.findViewById(R.id.lv_records);
        Device.waitUntil("its three recordings", () -> records.getChildCount() == 3);
        assertEquals(View.GONE, book.findViewById(R.id.layout_add).getVisibility());

        for (int left = 2; left >= 0; left--) {
            records.getChildAt(0).findViewById(R.id.iv_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_negative).performClick();
            int expected = left;
            Device.waitUntil(left + " left", () -> expected == 0 ? book.isFinishing() : records.getChildCount() == expected);
            assertEquals(View.VISIBLE, book.findViewById(R.id.layout_add).getVisibility());
        }
        assertTrue(Backend.get().audioBooks().stream().noneMatch(a -> a.get("type").getAsString().equals("tape")));
    }

    @Test
    public void showsTheEvaluatedBooksAndOneBooksScores() {
        MeActivity me = openMe("1001");
        Device.tap(me, R.id.tv_test);
        View tab = me.findViewById(R.id.layout_test_books);
        ViewPager pager = tab.findViewById(R.id.mViewPager);
        Device.waitUntil("the books", () -> pager.getChildCount() > 0
                && ((RecyclerView) pager.getChildAt(0).findViewById(R.id.mRecyclerView)).getChildCount() == 2);
        RecyclerView books = pager.getChildAt(0).findViewById(R.id.mRecyclerView);
        assertEquals("Sports", text(books.getChildAt(0), R.id.tv_name));
        assertEquals("1", text(books.getChildAt(0), R.id.tv_unreviewed_count));

        books.getChildAt(0).performClick();
        OneEvaluationBookActivity book = Device.next(OneEvaluationBookActivity.class);
        ListView scores = book.findViewById(R.id.lv_records);
        Device.waitUntil("its two scores", () -> scores.getChildCount() == 2);
        assertEquals("86.5", text(scores.getChildAt(0), R.id.tv_score));
        assertEquals("Sports", text(book, R.id.tv_title));
    }

    @Test
    public void settingsStoreSpeedAndQualityOfferTheUpgradeAndLogOut() {
        MeActivity me = openMe("1001");
        Backend.get().upgrade().addProperty("version_str", "1.2.0");
        Device.tap(me, R.id.iv_setting);
        SetttingActivity settings = Device.next(SetttingActivity.class);

        Device.tap(settings, R.id.rl_speed);
        ((View) settings.findViewById(R.id.rb_speed_03)).performClick();
        assertEquals(2, SpHelper.getInt(AppPreferences.getInstance(app).audioSpeed));
        assertEquals("慢速", text(settings, R.id.tv_speed));
        Device.tap(settings, R.id.rl_net);
        ((View) settings.findViewById(R.id.rb_high_quality)).performClick();
        assertEquals(1, SpHelper.getInt(AppPreferences.getInstance(app).netQuality));
        assertEquals("高清", text(settings, R.id.tv_net_quality));

        Device.waitUntil("the red dot", () -> settings.findViewById(R.id.red_top).getVisibility() == View.VISIBLE);
        Device.tap(settings, R.id.rl_version);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", text(upgrade.getWindow().getDecorView(), R.id.tv_dialog_upgrade_title));
        assertEquals("立即升级", ((TextView) upgrade.findViewById(R.id.btn_dialog_upgrade_negative)).getText().toString());
        upgrade.findViewById(R.id.btn_dialog_upgrade_negative).performClick();
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://www.kids-site.example/app/download", download.getDataString());
        assertFalse(upgrade.isShowing());

        Device.tap(settings, R.id.mLogoutView);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_negative).performClick();
        Device.next(LoginActivity.class);
        Device.waitUntil("tokens cleared", () -> LoginManager.getInstance(app).getAccessToken().isEmpty());
    }

    @Test
    public void theVersionRowSaysSoWhenNoNewerVersionIsOffered() {
        MeActivity me = openMe("1001");
        Device.tap(me, R.id.iv_setting);
        SetttingActivity settings = Device.next(SetttingActivity.class);
        Device.waitUntil("the upgrade info", () -> {
            Device.tap(settings, R.id.rl_version);
            return "当前为最新版本".equals(Device.lastToast());
        });
        assertEquals(View.GONE, settings.findViewById(R.id.red_top).getVisibility());
    }
}
