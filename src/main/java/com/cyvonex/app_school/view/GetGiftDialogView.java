/*
 * Shows the result of a gift claim as an overlay panel and reports how the user dismissed it
 * through a listener. showResult stores the claimed flag and swaps the background and texts. A tap
 * on the surrounding root then calls onClaim if the last result was a success, and onClose
 * otherwise. Taps on the inner panel are swallowed. The listener must be set with setOnClickBg
 * before the root can be tapped, because the click handler calls it directly.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonex.app_school.R;

public class GetGiftDialogView extends LinearLayout {

    private RelativeLayout root;
    private LinearLayout dialogLayout;
    private TextView titleText;
    private TextView contentText;
    private OnGiftDialogListener listener;
    /**
     * Holds the result of the most recent showResult call. It is false until then, so a background
     * tap before any result counts as a close.
     */
    private boolean claimed;

    public GetGiftDialogView(Context context) {
        super(context);
        initViews();
    }

    public GetGiftDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GetGiftDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this view as the root attaches the layout's views as its children, and
        // the findViewById calls below rely on that.
        inflater.inflate(R.layout.layout_gifts_dialog, this);

        root = (RelativeLayout) findViewById(R.id.root);
        dialogLayout = (LinearLayout) findViewById(R.id.mDialog);
        titleText = (TextView) findViewById(R.id.tv_title);
        contentText = (TextView) findViewById(R.id.tv_content);

        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (claimed) {
                    listener.onClaim();
                } else {
                    listener.onClose();
                }
            }
        });
        dialogLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consume clicks on the dialog so they don't reach the background
            }
        });


    }

    /**
     * On success the errorMsg argument is ignored. On failure it becomes the body text exactly as
     * given.
     */
    public void showResult(boolean claimSuccess, String errorMsg) {
        claimed = claimSuccess;
        if (claimSuccess) {
            dialogLayout.setBackgroundResource(R.drawable.dialog_gift);
            titleText.setText("领取成功");
            contentText.setText("ACME老师将在48小时内，以010或021开头电话" + '\n' + "与您联系测试、试听课、公开课事宜。");
        } else {
            dialogLayout.setBackgroundResource(R.drawable.bg_dialog_default);
            titleText.setText("领取失败");
            contentText.setText(errorMsg);
        }
    }

    public interface OnGiftDialogListener {
        void onClaim();
        void onClose();
    }

    /**
     * Returning true consumes every touch that reaches this view, so touches on the dialog area
     * never fall through to views beneath it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Despite its name, this registers the listener for both outcomes of a background tap.
     */
    public void setOnClickBg(OnGiftDialogListener listener) {
        this.listener = listener;
    }
}
