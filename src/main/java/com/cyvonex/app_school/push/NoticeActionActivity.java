/*
 * Trampoline activity opened from a notification: onCreate resolves a target from the launching
 * intent, starts it and finishes at once. When no_action is true and the activity stack is
 * non-empty, it returns to the running app through StackUpActivity; otherwise it starts from
 * SplashActivity.
 */
package com.cyvonex.app_school.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvonex.app_school.base.ActivityStack;
import com.cyvonex.app_school.framework.SplashActivity;
import com.cyvonex.app_school.framework.StackUpActivity;
import com.cyvonex.config.Logger;

public class NoticeActionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = resolveIntent(getIntent());
        if (intent != null) {
            startActivity(intent);
        }
        // Runs even when no target was resolved, so this activity never stays on screen.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("NoticeActionActivity", "onNewIntent(Intent)");
    }

    private Intent resolveIntent(Intent intent) {
        if (intent == null) return null;
        if (intent.getBooleanExtra("no_action", false)
                && ActivityStack.hasActivities()) {
            return new Intent(this, StackUpActivity.class);
        } else {
            return new Intent(this, SplashActivity.class);
        }
    }
}
