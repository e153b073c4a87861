/*
 * Panel with four radio buttons for a playback speed. It restores the stored choice on creation
 * and saves each new one. On a change, the checked listener resets all button sizes, enlarges the
 * chosen one, records a click event and stores the index under the audioSpeed preference. It then
 * passes the matching label from PlaybackConfig.speedLabels to the SpeedListener and hides the
 * panel 300 ms later. The shared Handler holds that pending hide, and each new selection clears it
 * first, so only the latest hide runs.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.config.PlaybackConfig;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.ad.DensityUtil;
import com.cyvonex.app_school.util.prefs.SpHelper;

public class SelectCartoonSpeedView extends LinearLayout {

    private RadioGroup speedGroup;
    private Button closeButton;
    /**
     * Index 0 to 3 of the chosen button. It serves both as the child position in speedGroup and as
     * the value stored in preferences.
     */
    private int selectedSpeed;
    private RadioButton speed1Button, speed2Button, speed3Button, speed4Button;
    private SpeedListener speedListener;
    /**
     * The Handler is bound to the thread that builds the view, so the delayed hide runs on that
     * thread.
     */
    private Handler handler = new Handler();

    public SelectCartoonSpeedView(Context context) {
        super(context);
        initView();
    }

    public SelectCartoonSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SelectCartoonSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.edit_cartoon_speed_layout, this);

        speedGroup = (RadioGroup) findViewById(R.id.rg_speed);

        closeButton = (Button) findViewById(R.id.close);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });

        speed1Button = (RadioButton) findViewById(R.id.rb_speed_01);
        speed2Button = (RadioButton) findViewById(R.id.rb_speed_02);
        speed3Button = (RadioButton) findViewById(R.id.rb_speed_03);
        speed4Button = (RadioButton) findViewById(R.id.rb_speed_04);

        // The stored integer is used directly as a child index of speedGroup, so the layout's
        // buttons must sit in speed order. For example, a stored 2 checks and enlarges the third
        // child.
        selectedSpeed = SpHelper.getInt(AppPreferences.getInstance(getContext()).audioSpeed);
        ((RadioButton) speedGroup.getChildAt(selectedSpeed)).setChecked(true);
        highlightButton((RadioButton) speedGroup.getChildAt(selectedSpeed));

        // Attached only after the restore above, so checking the saved button fires no click event
        // and no preference write.
        speedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Shrinking all four buttons first leaves only the newly chosen one enlarged. An
                // unknown id leaves all four small and keeps the previous index.
                resetButtonSizes();
                // Drops a hide still pending from an earlier pick, so tapping several speeds
                // quickly keeps the panel open until 300 ms after the last one.
                handler.removeCallbacksAndMessages(null);
                switch (checkedId) {
                case R.id.rb_speed_01:
                    speed1Button.setChecked(true);
                    highlightButton(speed1Button);
                    selectedSpeed = 0;
                    break;
                case R.id.rb_speed_02:
                    speed2Button.setChecked(true);
                    highlightButton(speed2Button);
                    selectedSpeed = 1;
                    break;
                case R.id.rb_speed_03:
                    speed3Button.setChecked(true);
                    highlightButton(speed3Button);
                    selectedSpeed = 2;
                    break;
                case R.id.rb_speed_04:
                    speed4Button.setChecked(true);
                    highlightButton(speed4Button);
                    selectedSpeed = 3;
                    break;
                default:
                    break;
                }

                ClickTracker.ClickEvent clickEvent = new ClickTracker.ClickEvent("school_app_center_setup_yusu");
                clickEvent.setSpeed(selectedSpeed);
                ClickTracker.track(clickEvent);
                SpHelper.putInt2(AppPreferences.getInstance(getContext()).audioSpeed, selectedSpeed);
                if (speedListener != null) {
                    // The modulo keeps the lookup inside speedLabels even if it has fewer than
                    // four entries. With three labels, index 3 maps back to label 0.
                    speedListener.onSpeedSelected(PlaybackConfig.speedLabels[selectedSpeed % PlaybackConfig.speedLabels.length]);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.GONE);
                    }
                }, 300);
            }
        });
    }

    /**
     * Enlarges one button to the 76 dp selected size; resetButtonSizes sets the 66 dp resting
     * size. The cast relies on the buttons sitting inside the RadioGroup, whose layout params
     * extend LinearLayout's.
     */
    private void highlightButton(RadioButton button) {
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) button.getLayoutParams();
        param.width = DensityUtil.dpToPx(getContext(), 76);
        param.height = DensityUtil.dpToPx(getContext(), 76);
        button.setLayoutParams(param);
    }

    private void resetButtonSizes() {
        LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) speed1Button.getLayoutParams();
        param1.width = DensityUtil.dpToPx(getContext(), 66);
        param1.height = DensityUtil.dpToPx(getContext(), 66);
        speed1Button.setLayoutParams(param1);

        LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) speed2Button.getLayoutParams();
        param2.width = DensityUtil.dpToPx(getContext(), 66);
        param2.height = DensityUtil.dpToPx(getContext(), 66);
        speed2Button.setLayoutParams(param2);

        LinearLayout.LayoutParams param3 = (LinearLayout.LayoutParams) speed3Button.getLayoutParams();
        param3.width = DensityUtil.dpToPx(getContext(), 66);
        param3.height = DensityUtil.dpToPx(getContext(), 66);
        speed3Button.setLayoutParams(param3);

        LinearLayout.LayoutParams param4 = (LinearLayout.LayoutParams) speed4Button.getLayoutParams();
        param4.width = DensityUtil.dpToPx(getContext(), 66);
        param4.height = DensityUtil.dpToPx(getContext(), 66);
        speed4Button.setLayoutParams(param4);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setOnSelectedSpeed(SpeedListener speedListener) {
        this.speedListener = speedListener;
    }

    public interface SpeedListener {
        public void onSpeedSelected(String speed);
    }
}
