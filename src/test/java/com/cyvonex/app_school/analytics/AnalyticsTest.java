/*
 * Checks that the Sensors SDK stores launch, page-view, click and trigger events with the expected
 * properties, read back from the SDK's own event store through its content provider. recorded()
 * parses every stored row, and find() searches those rows for one event name and one property
 * value. The test polls find() with Device.waitUntil because events reach the store some time
 * after the action that causes them. The steps run in order: the start-up launch events, then a
 * splash launch with the guide marked seen, the login screen, and a submitted login.
 */
package com.cyvonex.app_school.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.framework.LoginActivity;
import com.cyvonex.app_school.framework.SplashActivity;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.util.prefs.SpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The events the Sensors SDK has stored to send, read from its own store (a JSON, a tab, a hash). */
    private List<JSONObject> recorded() {
        List<JSONObject> events = new ArrayList<>();
        // The authority is the package name plus ".SensorsDataContentProvider", with the events
        // path; try-with-resources closes the cursor even when a row fails to parse.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + app.getPackageName() + ".SensorsDataContentProvider/events"),
                null, null, null, null)) {
            while (c.moveToNext()) {
                String data = c.getString(c.getColumnIndexOrThrow("data"));
                // A data value is the event JSON followed by a tab and more text; cutting at the
                // last tab leaves only the JSON, so "{...}\tabc" becomes "{...}".
                events.add(new JSONObject(data.substring(0, data.lastIndexOf('\t'))));
            }
        } catch (JSONException e) {
            // A row that is not JSON fails the test as an assertion, so callers need no throws
            // clause for the checked JSONException.
            throw new AssertionError(e);
        }
        return events;
    }

    /** The properties of the recorded event of that name whose key has that value, or null. */
    private JSONObject find(String event, String key, String value) {
        // The store is queried again on every call, so a polled condition sees rows written since
        // the previous poll; the first match in cursor order wins.
        for (JSONObject e : recorded()) {
            JSONObject properties = e.optJSONObject("properties");
            // optString gives "" for an absent key, so an event without that property never
            // matches the non-empty values these tests pass.
            if (event.equals(e.optString("event")) && value.equals(properties.optString(key))) {
                return properties;
            }
        }
        return null;
    }

    @Test
    public void theLaunchPageViewsClicksAndTriggersAreRecordedWithTheirProperties() {
        // No activity has been launched yet, so both launch events must come from the
        // application's own start-up.
        Device.waitUntil("launch", () -> find("app_launch", "launch_id", "school_app_launch_first") != null
                && find("app_launch", "launch_id", "school_app_launch") != null);
        assertEquals("default", find("app_launch", "launch_id", "school_app_launch_first").optString("channel_id"));
        // Marking guide version 2 as seen sends the splash to the login screen rather than the
        // guide, as StartTest shows.
        SpHelper.putInt2(AppPreferences.getInstance(app).lastGuideVersion, 2);
        Device.launch(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        LoginActivity login = Device.next(LoginActivity.class);
        Device.waitUntil("page views", () -> find("app_pageview", "$url", "splash_view_enter") != null
                && find("app_pageview", "$url", "login_view_enter") != null);
        Device.type(login, R.id.user_phone, "13800000001");
        Device.type(login, R.id.user_password, "abc123");
        // The same phone, password and tick that AccountTest uses for a login the Backend accepts.
        Device.tap(login, R.id.iv_check);
        Device.tap(login, R.id.login);
        Device.waitUntil("click", () -> find("app_click", "click_id", "school_app_wancheng_click") != null);
        Device.waitUntil("trigger", () -> find("app_trigger", "trigger_id", "school_app_denglu_success") != null);
        // The trigger must carry the kid id of the signed-in account, 1001, as a string property.
        assertEquals("1001", find("app_trigger", "trigger_id", "school_app_denglu_success").optString("app_kid_id"));
    }
}
