/*
 * Panel with three radio buttons for network playback quality. It restores the stored choice on
 * creation and saves each new one. A change resets all button sizes, enlarges the chosen one,
 * records a click event, stores the index under the netQuality preference and asks CookieHelper to
 * write cookies. It then passes the matching label from PlaybackConfig.qualityLabels to the
 * listener and hides the panel 300 ms later. Each new selection cancels the pending hide from the
 * previous one through the shared Handler.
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
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.config.PlaybackConfig;
import com.cyvonex.app_school.cookies.CookieHelper;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.ad.DensityUtil;
import com.cyvonex.app_school.util.prefs.SpHelper;

public class SelectNetQualityView extends LinearLayout {

    private RadioGroup netGroup;
    private Button closeButton;
    /**
     * Index 0 to 2 of the chosen button. It is used both as the child position in netGroup and as
     * the stored preference value.
     */
    private int selectedQuality;
    private RadioButton autoButton, highQualityButton, normalQualityButton;
    private NetQualityListener qualityListener;
    private Handler handler = new Handler();

    public SelectNetQualityView(Context context) {
        super(context);
        initView();
    }

    public SelectNetQualityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SelectNetQualityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.edit_net_quality_layout, this);

        netGroup = (RadioGroup) findViewById(R.id.rg_net);

        closeButton = (Button) findViewById(R.id.close);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });

        autoButton = (RadioButton) findViewById(R.id.rb_auto);
        highQualityButton = (RadioButton) findViewById(R.id.rb_high_quality);
        normalQualityButton = (RadioButton) findViewById(R.id.rb_normal_quality);

        // The stored integer doubles as the child index, so a stored 1 checks and enlarges the
        // second child. The layout's buttons must appear in the order auto, high, normal to match
        // the switch below.
        selectedQuality = SpHelper.getInt(AppPreferences.getInstance(getContext()).netQuality);
        ((RadioButton) netGroup.getChildAt(selectedQuality)).setChecked(true);
        highlightButton((RadioButton) netGroup.getChildAt(selectedQuality));

        // Registered after the restore, so checking the saved button fires no event, no tracking
        // and no preference write.
        netGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                resetButtonSizes();
                // Clears a hide still pending from an earlier pick, so quick successive taps keep
                // the panel open until 300 ms after the last one.
                handler.removeCallbacksAndMessages(null);
                switch (checkedId) {
                case R.id.rb_auto:
                    autoButton.setChecked(true);
                    highlightButton(autoButton);
                    selectedQuality = 0;
                    break;
                case R.id.rb_high_quality:
                    highQualityButton.setChecked(true);
                    highlightButton(highQualityButton);
                    selectedQuality = 1;
                    break;
                case R.id.rb_normal_quality:
                    normalQualityButton.setChecked(true);
                    highlightButton(normalQualityButton);
                    selectedQuality = 2;
                    break;
                default:
                    break;
                }

                ClickTracker.ClickEvent clickEvent = new ClickTracker.ClickEvent("school_app_center_setup_network");
                clickEvent.setMode(selectedQuality);
                ClickTracker.track(clickEvent);

                SpHelper.putInt2(AppPreferences.getInstance(getContext()).netQuality, selectedQuality);
                // Cookies are rewritten on every quality change, after the new value has been
                // saved to preferences.
                CookieHelper.getInstance(BaseApplication.getInstance()).writeCookies();
                if (qualityListener != null) {
                    // The modulo keeps the index inside qualityLabels. With two labels, index 2
                    // maps back to label 0.
                    qualityListener.onQualitySelected(PlaybackConfig.qualityLabels[selectedQuality % PlaybackConfig.qualityLabels.length]);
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
     * 76 dp square marks the selected button. resetButtonSizes returns all three to 66 dp before a
     * new one is enlarged.
     */
    private void highlightButton(RadioButton button) {
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) button.getLayoutParams();
        param.width = DensityUtil.dpToPx(getContext(), 76);
        param.height = DensityUtil.dpToPx(getContext(), 76);
        button.setLayoutParams(param);
    }

    private void resetButtonSizes() {
        LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) autoButton.getLayoutParams();
        param1.width = DensityUtil.dpToPx(getContext(), 66);
        param1.height = DensityUtil.dpToPx(getContext(), 66);
        autoButton.setLayoutParams(param1);

        LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) highQualityButton.getLayoutParams();
        param2.width = DensityUtil.dpToPx(getContext(), 66);
        param2.height = DensityUtil.dpToPx(getContext(), 66);
        highQualityButton.setLayoutParams(param2);

        LinearLayout.LayoutParams param3 = (LinearLayout.LayoutParams) normalQualityButton.getLayoutParams();
        param3.width = DensityUtil.dpToPx(getContext(), 66);
        param3.height = DensityUtil.dpToPx(getContext(), 66);
        normalQualityButton.setLayoutParams(param3);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Registers the quality listener despite its name. Passing null stops label callbacks, while
     * selections are still saved and tracked.
     */
    public void setOnSelectedSpeed(NetQualityListener qualityListener) {
        this.qualityListener = qualityListener;
    }

    public interface NetQualityListener {
        public void onQualitySelected(String quality);
    }
}
