/*
 * An overlay that shows a captcha image decoded from bytes, an input field and two buttons, and
 * reports submit and refresh to a CaptchaListener. Each show call rewires the buttons and resets
 * the input. The positive button is enabled only while the ClearEditText reports non-empty input.
 * The view consumes every touch that reaches it. After each layout pass it checks whether the soft
 * keyboard covers the root, and it switches three spacer views between a keyboard arrangement and
 * a normal one.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonex.app_school.R;

public class CaptchaDialogView extends RelativeLayout {
    private LinearLayout rootLayout;
    private LinearLayout captchaRootLayout;
    private ClearEditText captchaInput;
    private ImageView captchaImage;
    private TextView negativeButton;
    private TextView positiveButton;
    private TextView titleView;
    private View seizeView1;
    private View seizeView2;
    private View seizeView3;

    /**
     * True after the no-keyboard arrangement was applied, and false after the keyboard branch ran.
     * It starts false, so the first layout pass without a keyboard applies the normal arrangement.
     */
    private boolean keyboardShown;
    /**
     * The part of the root hidden below the visible window frame, recomputed on every layout. The
     * keyboard arrangement gives seizeView3 this height.
     */
    private int usableHeight;

    public CaptchaDialogView(Context context) {
        super(context);
        initViews();
    }

    public CaptchaDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CaptchaDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.custom_captcha_dialog, this);
        rootLayout = (LinearLayout) findViewById(R.id.root);
        captchaRootLayout = (LinearLayout) findViewById(R.id.captcha_root_layout);
        // A tap anywhere on the captcha area hides the soft keyboard.
        captchaRootLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
            }
        });
        seizeView1 = findViewById(R.id.seize_view_1);
        seizeView2 = findViewById(R.id.seize_view_2);
        seizeView3 = findViewById(R.id.seize_view_3);
        titleView = (TextView) findViewById(R.id.captcha_title);
        captchaInput = (ClearEditText) findViewById(R.id.captcha_text);
        captchaImage = (ImageView) findViewById(R.id.captcha_image);
        negativeButton = (TextView) findViewById(R.id.dialog_negative);
        positiveButton = (TextView) findViewById(R.id.dialog_positive);
    }

    /**
     * Same as the full overload, with the negative button shown.
     */
    public void show(String title, String negativeButtonText, String positiveButtonText, byte[] imageBytes, final CaptchaListener listener) {
        show(true, title, negativeButtonText, positiveButtonText, imageBytes, listener);
    }

    public void show(boolean hasNegativeButton, String title, String negativeButtonText, String positiveButtonText, byte[] imageBytes, final CaptchaListener listener) {
        titleView.setText(title);
        captchaInput.setText("");
        if (hasNegativeButton) {
            negativeButton.setVisibility(VISIBLE);
            negativeButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only hides the dialog. The CaptchaListener hears nothing of a cancel.
                    setVisibility(GONE);
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
                }
            });
            negativeButton.setText(negativeButtonText);
        } else {
            negativeButton.setVisibility(GONE);
        }
        // Starts disabled. The text listener set below enables it once the user types.
        positiveButton.setEnabled(false);
        positiveButton.setText(positiveButtonText);
        // imageBytes must not be null. Data that BitmapFactory cannot decode yields a null bitmap,
        // which leaves the image empty.
        captchaImage.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
        captchaInput.setEditTextStateListener(new ClearEditText.EditTextStateListener() {
            @Override
            public void onStateChanged(int state) {
                // ClearEditText reports INPUTTING exactly when the text is non-empty, so the
                // button is orange and enabled only while there is text.
                if (!TextUtils.isEmpty(captchaInput.getText().toString()) && !TextUtils.isEmpty(captchaInput.getText().toString()) && state == ClearEditText.EDITTEXT_STATE_INPUTTING) {
                    positiveButton.setBackgroundResource(R.drawable.small_orange_button_2_selector);
                    positiveButton.setEnabled(true);
                } else {
                    positiveButton.setBackgroundResource(R.drawable.small_gray_button_normal_2);
                    positiveButton.setEnabled(false);
                }
            }
        });
        positiveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the current text. The dialog stays visible, and the caller closes it
                    // with hide.
                    listener.onSubmit(captchaInput.getText().toString());
                }
            }
        });
        captchaImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (listener != null) {
                    // Asks the caller for a new image, which comes back through updateImage.
                    listener.onRefresh();
                }
            }
        });
        setVisibility(VISIBLE);
    }

    public void updateImage(byte[] imageBytes) {
        captchaInput.setText("");
        // This runs after the clear, so the button ends disabled, matching the empty state the
        // clear reported and the gray background it set.
        positiveButton.setEnabled(false);
        captchaImage.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
    }

    public void hide() {
        captchaInput.setText("");
        // Clears the input and then leaves the button enabled. The next show disables it again.
        positiveButton.setEnabled(true);
        if (getVisibility() == VISIBLE)
            setVisibility(GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps touches that reach this view from going to views
        // behind the overlay.
        return true;
    }

    public static interface CaptchaListener {

        void onSubmit(String captchaCode);

        void onRefresh();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        adjustLayout();
    }

    /**
     * Runs after every layout, but because of the keyboardShown flag each arrangement is applied
     * only on a change. For example, when the keyboard opens after the normal arrangement,
     * seizeView1 is hidden and seizeView3 takes usableHeight. When the keyboard closes, both
     * spacers reappear and seizeView3 goes back to MATCH_PARENT.
     */
    private void adjustLayout() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (isKeyboardShowing(rootLayout)) {
            if (keyboardShown) {
                lp.height = usableHeight;
                seizeView1.setVisibility(View.GONE);
                seizeView2.setVisibility(View.VISIBLE);
                seizeView3.setLayoutParams(lp);
            }
            keyboardShown = false;
        } else if (!keyboardShown) {
            // Applied once when the keyboard goes away: new params ask for another layout pass.
            seizeView1.setVisibility(View.VISIBLE);
            seizeView2.setVisibility(View.VISIBLE);
            seizeView3.setLayoutParams(lp);
            keyboardShown = true;
        }
    }

    private void setUsableHeight(int usableHeight) {
        this.usableHeight = usableHeight;
    }

    /**
     * The hidden height is the view's bottom minus the bottom of the visible window frame, and the
     * keyboard counts as showing when that exceeds a third of the display height. For example, on
     * a 1920-pixel display the threshold is 640. A bottom of 1920 with a frame bottom of 1100
     * gives 820, so the keyboard is showing and usableHeight becomes 820.
     */
    private boolean isKeyboardShowing(View view) {
        Rect rect = new Rect();
        int displayHeight = getResources().getDisplayMetrics().heightPixels / 3;
        int bottom = view.getBottom();
        view.getWindowVisibleDisplayFrame(rect);
        int rectHeight = rect.bottom;
        int screenHeight = (bottom-rectHeight);
        setUsableHeight(screenHeight);
        return screenHeight > (displayHeight);
    }

}
