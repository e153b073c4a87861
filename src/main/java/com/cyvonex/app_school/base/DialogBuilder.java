/*
 * Fluent builder for the app's full-screen translucent dialog: each setter stores an option and
 * returns the builder, and create inflates R.layout.dialog_base, picks a one-button or two-button
 * mode, wires the click handlers and returns an uncancelable Dialog without showing it. The close
 * view and buttons all dismiss the Dialog made in that same create call, so each call yields a
 * new, independent dialog. dismissListener fires on every dismissal, whichever view caused it.
 */
package com.cyvonex.app_school.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonex.app_school.R;

public class DialogBuilder {
    private Activity activity;
    /**
     * All default to false: one neutral button, a dimmed backdrop, and positive or negative
     * buttons that leave the dialog open.
     */
    private boolean twoButtons, noDimBackground, dismissOnClick;
    /**
     * 0 keeps the layout's own background image.
     */
    private int iconRes;
    /**
     * neutralText is shown only in one-button mode; positiveText and negativeText only when
     * twoButtons is true.
     */
    private String title, message, neutralText, positiveText,
            negativeText;
    private DialogInterface.OnClickListener positiveListener, negativeListener;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Reassigned by each create call to that dialog's close view.
     */
    private View closeView;

    public DialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public DialogBuilder setTwoButtons(boolean twoButtons) {
        this.twoButtons = twoButtons;
        return this;
    }

    public DialogBuilder setNoDimBackground(boolean noDimBackground) {
        this.noDimBackground = noDimBackground;
        return this;
    }

    public DialogBuilder setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
        return this;
    }

    public DialogBuilder setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public DialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public DialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public DialogBuilder setNeutralText(String neutralText) {
        this.neutralText = neutralText;
        return this;
    }

    public DialogBuilder setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public DialogBuilder setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    public DialogBuilder setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    public DialogBuilder setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
        return this;
    }

    public DialogBuilder setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    /**
     * Builds the view tree from the stored options at call time; setters called afterwards do not
     * affect a dialog already created.
     */
    public Dialog create() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        View rootView = activity.getLayoutInflater().inflate(R.layout.dialog_base, null);
        // Without the dim colour the root keeps the layout's background, and the translucent theme
        // lets the activity show through.
        if (!noDimBackground) {
            rootView.setBackgroundColor(activity.getResources().getColor(R.color.black_50_transparent));
        }
        closeView = rootView.findViewById(R.id.view_close);
        // The close view appears only when positiveText is empty, whatever twoButtons is; e.g.
        // one-button mode with no positive text shows both the neutral button and the close view.
        if (!TextUtils.isEmpty(positiveText)) {
            closeView.setVisibility(View.GONE);
        } else {
            closeView.setVisibility(View.VISIBLE);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        ImageView ivBg = rootView.findViewById(R.id.iv_dialog_bg);
        if (iconRes != 0) {
            ivBg.setImageResource(iconRes);
        }
        TextView tvMsg = rootView.findViewById(R.id.tv_dialog_msg);
        tvMsg.setText(message);
        // One-button mode: the neutral button only dismisses and calls no click listener, though
        // dismissListener still fires.
        if (!twoButtons) {
            Button btnNeutral = rootView.findViewById(R.id.btn_dialog_neutral);
            btnNeutral.setVisibility(View.VISIBLE);
            btnNeutral.setText(neutralText);
            btnNeutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        } else {
            Button btnPositive = rootView.findViewById(R.id.btn_dialog_positive);
            btnPositive.setVisibility(View.VISIBLE);
            btnPositive.setText(positiveText);
            // The listener runs first, then the dialog closes only if dismissOnClick; otherwise it
            // stays open until the listener or other code dismisses it.
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    if (dismissOnClick) {
                        dialog.dismiss();
                    }
                }
            });
            Button btnNegative = rootView.findViewById(R.id.btn_dialog_negative);
            btnNegative.setVisibility(View.VISIBLE);
            btnNegative.setText(negativeText);
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    if (dismissOnClick) {
                        dialog.dismiss();
                    }
                }
            });
        }

        dialog.setContentView(rootView);
        // A null listener is accepted; otherwise it runs for every dismissal path above.
        dialog.setOnDismissListener(dismissListener);
        // The back key and taps outside do not close it; only its own views or code calling
        // dismiss can.
        dialog.setCancelable(false);

        return dialog;
    }

}
