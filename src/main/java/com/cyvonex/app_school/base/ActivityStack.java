/*
 * Tracks the app's live activities in a static list plus a separately held resumed activity, and
 * adapts LoginManager's login-state callbacks to per-activity TokenListener objects.
 * registerTokenListener and unregisterTokenListener pair with activity creation and destruction,
 * while setTopActivity and clearTopActivity follow resume and pause. getTopActivity prefers the
 * resumed activity and falls back to the most recently pushed one. handleTokenError uses it to
 * host a single token-error dialog whose dismissal disables LoginManager and routes to the login
 * page.
 */
package com.cyvonex.app_school.base;

import android.app.Activity;
import android.content.DialogInterface;

import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.dialog.DialogHelper;
import com.cyvonex.callback.StateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityStack {

    /**
     * Set only while an activity is resumed and cleared on pause, so between those getTopActivity
     * falls back to the list.
     */
    private static Activity topActivity;

    /**
     * Guards handleTokenError so at most one token-error dialog is open; the dialog's dismiss
     * listener resets it.
     */
    private static boolean tokenErrorShowing = false;
    private static boolean tokenErrorHandled = false;
    /**
     * Ordered oldest to newest; pushActivity keeps each activity at most once by moving a repeat
     * to the end.
     */
    private static List<Activity> activityStack = new ArrayList<>();

    /**
     * Keeps the adapter registered with LoginManager for each TokenListener so unregister can
     * detach that same object; registering one listener twice overwrites its entry, and unregister
     * then detaches only the newer adapter.
     */
    private static Map<TokenListener, StateListener> tokenListeners = new HashMap<>();
    public interface TokenListener {
        void onTokenValid();
        void onTokenError();
        void onNetworkStateChanged(boolean available);
    }

    /**
     * Pushes the activity to the list end, then wraps the listener so LoginManager's onStart,
     * onStop and onStateChanged reach onTokenValid, onTokenError and onNetworkStateChanged.
     */
    public static void registerTokenListener(Activity activity, final TokenListener listener) {
        pushActivity(activity);
        //添加上登录态变化监听
        StateListener stateListener = new StateListener() {
            @Override
            public void onStart() {
                listener.onTokenValid();
            }

            @Override
            public void onStop() {
                listener.onTokenError();
            }

            @Override
            public void onStateChanged(boolean networkAvailable) {
                listener.onNetworkStateChanged(networkAvailable);
            }
        };
        tokenListeners.put(listener, stateListener);
        LoginManager.getInstance(activity).addStateListener(stateListener);
    }

    /**
     * Removes the activity wherever it sits; if the listener has no stored adapter, nothing is
     * detached from LoginManager.
     */
    public static void unregisterTokenListener(Activity activity, TokenListener listener) {
        removeActivity(activity);
        StateListener stateListener = tokenListeners.remove(listener);
        if (stateListener != null) {
            LoginManager.getInstance(activity).removeStateListener(stateListener);
        }
    }
    
    /**
     * Also moving the activity to the list end keeps the fallback order in step with the most
     * recently resumed activity.
     */
    public static void setTopActivity(Activity activity) {
    	pushActivity(activity);
    	topActivity = activity;
    }
    
    /**
     * The argument is not compared with topActivity; any call clears the field.
     */
    public static void clearTopActivity(Activity activity) {
    	topActivity = null;
    }

    /**
     * Matches by identity (==) and removes every match before appending; continue skips i++
     * because removal shifts the next element into slot i. Example: [A, B, A] pushed with A
     * becomes [B, A].
     */
    private static void pushActivity(Activity activity) {
        int i = 0;
        while (i < activityStack.size()) {
            if (activityStack.get(i) == activity) {
                activityStack.remove(i);
                continue;
            }
            i++;
        }
        activityStack.add(activity);
    }

    /**
     * Same identity scan as pushActivity without the append; an absent activity leaves the list
     * unchanged.
     */
    private static void removeActivity(Activity activity) {
        int i = 0;
        while (i < activityStack.size()) {
            if (activityStack.get(i) == activity) {
                activityStack.remove(i);
                continue;
            }
            i++;
        }
    }

    /**
     * Resumed activity first, else the newest list entry, else null when nothing is tracked.
     */
    public static Activity getTopActivity() {
        if (topActivity != null) {
            return topActivity;
        }
        if (activityStack.size() > 0) {
            return activityStack.get(activityStack.size() - 1);
        }
        return null;
    }
    
    /**
     * Repeat calls return at once while the dialog is open; the dialog is hosted by the top
     * activity when one exists, but its strings are always read from passedActivity.
     */
    public static void handleTokenError(final Activity passedActivity) {
    	if(tokenErrorShowing) {
    		return;
    	}
    	
    	Activity activity = getTopActivity();
    	if(activity == null) {
    		activity = passedActivity;
    	}
    	
    	tokenErrorShowing = true;
    	final Activity dialogActivity = activity;
    	
    	// Clears the guard, disables LoginManager for the activity that hosted the dialog, then
    	// navigates to "/user/login".
    	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
    	    @Override 
    	    public void onDismiss(DialogInterface dialog) { 
    	    	tokenErrorShowing = false;
    	    	LoginManager.getInstance(dialogActivity).setEnabled(false);
    	    	RouterManager.getInstance().buildPostcard("/user/login").navigation();
    	    } 
    	}; 

        DialogHelper.showDismissableDialog(activity, null, passedActivity.getString(R.string.notice_token_error), passedActivity.getString(R.string.ok), dismissListener);
    }
    
    public static void finishActivity(Activity activity, boolean networkAvailable){
    	activity.finish();
    }
    
    public static boolean hasActivities() {
    	return activityStack.size() > 0;
    }

    /**
     * Walks newest to oldest and skips activities already finishing; entries stay in the list
     * until each activity's onDestroy unregisters it.
     */
    public static void finishAll() {
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            Activity activity = activityStack.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        topActivity = null;
    }
}
