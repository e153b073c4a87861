/*
 * A ListView that measures itself to the full height of its rows instead of a fixed scrolling
 * window.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 不随内容滑动的listview
 */
public class NoScrollListView extends ListView {

	public NoScrollListView(Context context) {
		super(context);
	}

	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// measure with the largest allowed height so all rows are laid out
		int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// MAX_VALUE >> 2 is the largest size that fits beside the two mode bits of a MeasureSpec.
		// AT_MOST lets the list report its summed row height, up to that bound.
		super.onMeasure(widthMeasureSpec, heightSpec);
	}
}
