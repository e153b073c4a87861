/*
 * Inflates the network error layout into itself and passes a tap anywhere on the view to a
 * listener supplied through setmOnClickListener.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyvonex.app_school.R;

public class NetErrorView extends LinearLayout implements View.OnClickListener {
    public NetErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NetErrorView(Context context) {
        super(context);
        initView();
    }

    public NetErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_error_net,this);
        // Registering itself as its own click listener makes the whole view one tap target, and
        // onClick below handles that tap.
        setOnClickListener(this);
    }

    private OnClickListener clickListener;
    @Override
    public void onClick(View v) {
        // The outer listener is called without a null check, so setmOnClickListener must run
        // before the view can be tapped.
        clickListener.onClick(v);
    }

    public void setmOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
