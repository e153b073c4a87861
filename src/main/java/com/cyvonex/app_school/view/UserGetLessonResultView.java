/*
 * Full-area overlay on a translucent black backdrop with a detail button, a close control and a
 * toggle row whose state callers read back. Callers attach their own handlers for detail and
 * close, and read the toggle through getStopShowRadioBtnSelected.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvonex.app_school.R;

public class UserGetLessonResultView extends RelativeLayout {

    private Button detailButton;
    private View closeView, doNotShowView, stopShowRadio;
    /**
     * State of the toggle row. It starts false and flips on each tap, and the radio view's
     * background is kept in step with it.
     */
    private boolean stopShowSelected;

    public UserGetLessonResultView(Context context) {
        super(context);
        initView();
    }

    public UserGetLessonResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UserGetLessonResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_user_get_class_result, this);

        setBackgroundColor(getResources().getColor(R.color.black_sixty_transparent));

        // Making the overlay clickable lets it consume taps on the backdrop, so they do not reach
        // views beneath it.
        setClickable(true);

        detailButton = (Button) findViewById(R.id.btn_get_detail);

        closeView = findViewById(R.id.view_close);

        doNotShowView = findViewById(R.id.ll_do_not_show_anymore);
        stopShowRadio = findViewById(R.id.view_radio_btn_stop_show);
        doNotShowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and the drawable change together, so the shown state matches what
                // getStopShowRadioBtnSelected returns.
                if (stopShowSelected) {
                    stopShowSelected = false;
                    stopShowRadio.setBackgroundResource(R.drawable.bg_radio_btn_unselected);
                } else {
                    stopShowSelected = true;
                    stopShowRadio.setBackgroundResource(R.drawable.bg_radio_btn_selected);
                }
            }
        });

        // Sets the start state explicitly: an unselected flag with the matching background.
        stopShowSelected = false;
        stopShowRadio.setBackgroundResource(R.drawable.bg_radio_btn_unselected);
    }

    public void setGetDetailBtnClickListener(OnClickListener clickListener) {
        detailButton.setOnClickListener(clickListener);
    }

    public void setCloseBtnClickListener(OnClickListener clickListener) {
        closeView.setOnClickListener(clickListener);
    }

    /**
     * Takes a View visibility constant. Hiding the row leaves the flag at its current value, so
     * callers still read whatever was last chosen.
     */
    public void setStopShowMsgVisibility(int visibility) {
        doNotShowView.setVisibility(visibility);
    }

    public boolean getStopShowRadioBtnSelected() {
        return stopShowSelected;
    }
}
