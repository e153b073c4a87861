/*
 * Static helpers that build, show and return dialogs for an activity. The one-button methods fill
 * in defaults step by step and end in showCancelableDialog. The two-button methods end the same
 * way in showFullDialog. showCustomDialog uses UpgradeDialogBuilder instead, and showLoadingDialog
 * shows a plain Dialog holding a LoadingView. Each shown dialog is also passed to addDialog when
 * the activity is a BaseActivity.
 */
package com.cyvonex.app_school.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Window;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.base.DialogBuilder;
import com.cyvonex.app_school.view.LoadingView;
import com.cyvonex.app_school.view.UpgradeDialogBuilder;

/**
 * @ClassName: DialogHelper
 * @Description: 弹窗工具
 */
public class DialogHelper {

    public static Dialog showMessageDialog(Activity activity, String message, String neutralText) {
        // Uses a null title; the chain then adds no dismiss listener, icon 0 and noDimBackground
        // false.
        return showConfirmDialog(activity, null, message, neutralText);
    }
    
    public static Dialog showConfirmDialog(Activity activity, String title, String message, String neutralText) {
        return showDismissableDialog(activity, title, message, neutralText, null);
    }
    
    public static Dialog showDismissableDialog(Activity activity, String title, String message, String neutralText,
                                               DialogInterface.OnDismissListener dismissListener) {
        return showTypedDialog(activity, 0, title, message, neutralText, dismissListener);
    }
    
    public static Dialog showTypedDialog(Activity activity, int iconResId, String title, String message, String neutralText,
                                         DialogInterface.OnDismissListener dismissListener) {
        return showCancelableDialog(activity, false, iconResId, title, message, neutralText, dismissListener);
    }
    
    public static Dialog showCancelableDialog(Activity activity, boolean noDimBackground, int iconResId, String title, String message,
                                              String neutralText, DialogInterface.OnDismissListener dismissListener) {
        Dialog dialog = null;
        // When the activity is finishing, nothing is built and null is returned, so callers must
        // handle a null dialog; the same holds for showFullDialog and showCustomDialog.
        if (!activity.isFinishing()) {
            dialog = new DialogBuilder(activity).setNoDimBackground(noDimBackground).setTwoButtons(false)
                    .setIconRes(iconResId)
                    .setTitle(title)
                    .setMessage(message)
                    .setNeutralText(neutralText)
                    .setDismissListener(dismissListener)
                    .create();
            dialog.show();
            // Only BaseActivity receives the dialog through addDialog; for other activities the
            // dialog is just shown.
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).addDialog(dialog);
            }
        }
        return dialog;
    }
    
    public static Dialog showTwoButtonDialog(Activity activity, String message, String positiveText,
                                             final DialogInterface.OnClickListener positiveListener, String negativeText,
                                             final DialogInterface.OnClickListener negativeListener, DialogInterface.OnDismissListener dismissListener) {
        // Passes an empty string as title, unlike showMessageDialog, which passes null.
        return showTitledTwoButtonDialog(activity, "", message, positiveText, positiveListener, negativeText,
                negativeListener, dismissListener);
    }
    
    public static Dialog showTitledTwoButtonDialog(Activity activity, String title, String message, String positiveText,
                                                   final DialogInterface.OnClickListener positiveListener, String negativeText,
                                                   final DialogInterface.OnClickListener negativeListener, DialogInterface.OnDismissListener dismissListener) {
        return showTypedTwoButtonDialog(activity, 0, title, message, positiveText, positiveListener, negativeText,
                negativeListener, dismissListener);
    }
    
    public static Dialog showTypedTwoButtonDialog(Activity activity, int iconResId, String title, String message, String positiveText,
                                                  final DialogInterface.OnClickListener positiveListener, String negativeText,
                                                  final DialogInterface.OnClickListener negativeListener, DialogInterface.OnDismissListener dismissListener) {
        return showFullDialog(activity, false, iconResId, title, message, positiveText, positiveListener, negativeText,
                negativeListener, dismissListener);
    }
    
    public static Dialog showDialogWithCallback(Activity activity, String title, String message, String positiveText,
                                                String negative, DialogClickCallback callback) {
        // The callback must be non-null, because all three listeners are taken from it before
        // anything is shown.
        return showTitledTwoButtonDialog(activity, title, message, positiveText, callback.getPositiveListener(),
                negative, callback.getNegativeListener(), callback.getDismissListener());
    }
    
    public static Dialog showFullDialog(Activity activity, boolean noDimBackground, int iconResId, String title, String message, String positiveText,
                                        final DialogInterface.OnClickListener positiveListener, String negativeText,
                                        final DialogInterface.OnClickListener negativeListener, DialogInterface.OnDismissListener dismissListener) {
        Dialog dialog = null;
        if (!activity.isFinishing()) {
            // Builds two buttons with dismiss-on-click enabled; icon 0 and noDimBackground false
            // arrive here from the shorter two-button overloads.
            dialog = new DialogBuilder(activity).setNoDimBackground(noDimBackground).setTwoButtons(true).setDismissOnClick(true)
                    .setIconRes(iconResId)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveText(positiveText)
                    .setPositiveListener(positiveListener)
                    .setNegativeText(negativeText)
                    .setNegativeListener(negativeListener)
                    .setDismissListener(dismissListener)
                    .create();
            dialog.show();
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).addDialog(dialog);
            }
        }
        return dialog;
    }
    
    public static Dialog showCustomDialog(Activity activity, String title, String message, String positiveText,
                                          final DialogInterface.OnClickListener positiveListener, String negativeText,
                                          final DialogInterface.OnClickListener negativeListener, DialogInterface.OnDismissListener dismissListener) {
        Dialog dialog = null;
        if (!activity.isFinishing()) {
            // This builder offers no icon or dim options, so those settings from the other methods
            // do not apply here.
            dialog = new UpgradeDialogBuilder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveText(positiveText)
                    .setPositiveListener(positiveListener)
                    .setNegativeText(negativeText)
                    .setNegativeListener(negativeListener)
                    .setOnDismissListener(dismissListener)
                    .create();
            
            dialog.show();
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).addDialog(dialog);
            }
        }
        return dialog;
    }
    
    public static Dialog showLoadingDialog(Activity activity) {
        // No isFinishing check here, so the dialog is always created and shown.
        final Dialog pd = new Dialog(activity, R.style.dialog_transparent_background);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The loading view is built with the application context rather than the activity.
        LoadingView loadingView = new LoadingView(activity.getApplicationContext());
        pd.setContentView(loadingView);
        pd.setCanceledOnTouchOutside(false);
        // Back presses and outside touches cannot close this dialog, so the caller must dismiss
        // the returned dialog itself.
        pd.setCancelable(false);
        pd.show();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).addDialog(pd);
        }
        return pd;
    }
}
