/*
 * Builds a full-screen, translucent, non-cancelable dialog from the dialog_upgrade layout. The
 * setters only store values and return the builder, so calls can be chained. create() reads the
 * stored texts and the dismiss listener once, when it is called. The two button listeners are
 * looked up only when a button is tapped, so setting one after create() still changes what an
 * already-built dialog does. A button tap only forwards to its listener with the dialog and
 * BUTTON_POSITIVE or BUTTON_NEGATIVE, so closing the dialog is up to that listener.
 */
package com.cyvonex.app_school.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvonex.app_school.R;

public class UpgradeDialogBuilder {
    private Activity activity;

    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnDismissListener dismissListener;

    public UpgradeDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public UpgradeDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public UpgradeDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public UpgradeDialogBuilder setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public UpgradeDialogBuilder setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    public UpgradeDialogBuilder setPositiveListener(DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
        return this;
    }

    public UpgradeDialogBuilder setNegativeListener(DialogInterface.OnClickListener listener) {
        this.negativeListener = listener;
        return this;
    }

    public UpgradeDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public Dialog create() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // The layout is inflated without a parent, so the root's layout params take effect only
        // once setContentView attaches it below.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_upgrade, null);
        view.setBackgroundColor(activity.getResources().getColor(R.color.black_sixty_transparent));
        ((TextView)view.findViewById(R.id.tv_dialog_upgrade_title)).setText(title);
        ((TextView)view.findViewById(R.id.tv_dialog_upgrade_msg)).setText(message);

        Button btPositive = (Button) view.findViewById(R.id.btn_dialog_upgrade_positive);
        btPositive.setText(positiveText);
        btPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap does nothing and the dialog stays open, because
                // the buttons never call dismiss themselves.
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        Button btNegative = (Button) view.findViewById(R.id.btn_dialog_upgrade_negative);
        btNegative.setText(negativeText);
        btNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });

        dialog.setContentView(view);
        // A null listener is passed through unchanged, so the dialog then has no dismiss callback.
        dialog.setOnDismissListener(dismissListener);
        // Back presses and outside taps cannot close the dialog, so it closes only when code calls
        // dismiss or cancel, usually from a button listener.
        dialog.setCancelable(false);
        return dialog;
    }
}
