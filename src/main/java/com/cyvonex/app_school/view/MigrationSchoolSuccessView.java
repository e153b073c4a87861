/*
 * Full-area panel inflated from dialog_migration_success. Its single button reports completion
 * through OnCompleteClickListener, and every other touch on the panel is swallowed. The listener
 * must be set with setCompleteOnClickListener before the button can be tapped, because the click
 * handler calls it directly.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyvonex.app_school.R;

public class MigrationSchoolSuccessView extends LinearLayout {

    private Button logoutButton;
    private OnCompleteClickListener listener;

    public MigrationSchoolSuccessView(Context context) {
        super(context);
        initView();
    }

    public MigrationSchoolSuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MigrationSchoolSuccessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.dialog_migration_success, this);
        logoutButton = (Button) findViewById(R.id.btn_logout);

        logoutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap is forwarded unchanged. Whatever completing means here is decided
                // entirely by the registered listener.
                listener.onComplete();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setCompleteOnClickListener(OnCompleteClickListener listener) {
        this.listener = listener;
    }

    public interface OnCompleteClickListener {
        void onComplete();
    }
}
