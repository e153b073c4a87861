package com.cyvonex.app_school.picturebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.framework.LoginActivity;
import com.cyvonex.app_school.framework.SplashActivity;
import com.cyvonex.app_school.picturebookinfo.PicBookInfoActivity;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.util.prefs.SpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PicBookTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Logs in on Wi-Fi, then opens the lesson as the home screen's lesson card does. */
    private PicBookInfoActivity openBook(String lessonId) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SpHelper.putInt2(AppPreferences.getInstance(app).lastGuideVersion, 2);
        Device.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        LoginActivity login = Device.next(LoginActivity.class);
        Device.type(login, R.id.user_phone, "13800000001");
        Device.type(login, R.id.user_password, "abc123");
        Device.tap(login, R.id.iv_check);
        Device.tap(login, R.id.login);
        Device.waitUntil("login", login::isFinishing);
        RouterManager.getInstance().buildPostcard("/picbook/info").withString("lessonId", lessonId).navigation();
        return Device.next(PicBookInfoActivity.class);
    }

    @Test
    public void readsABook() {
        PicBookInfoActivity info = openBook("pb1");
        View content = info.findViewById(R.id.layoutContent);
        Device.waitUntil("details", () -> content.getVisibility() == View.VISIBLE);
        assertEquals("The Little Cat", ((TextView) info.findViewById(R.id.txtTitle)).getText().toString());
        Device.tap(info, R.id.btnLearn);
        PictureBookActivity reader = Device.next(PictureBookActivity.class);
        TextView page = reader.findViewById(R.id.tx_pager_number1);
        Device.waitUntil("page 3", () -> "第3页".equals(page.getText().toString()));
    }
}
