/*
 * ViewPager that can block swipes in either direction and report blocked drags. dispatchTouchEvent
 * tracks the finger's x and swallows move events heading a disallowed way. When it does, it passes
 * the total offset from the down point to the ScrollListener. Separately, onTouchEvent keeps a
 * drag offset, which getCurSlideOrietation turns into a direction until the gesture ends.
 */
package com.cyvonex.app_school.picturebookrecord.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cyvonex.app_school.picturebook.MyViewPager;
import com.cyvonex.config.Logger;

public class RecordViewPager extends ViewPager {

	public String tag = getClass().getSimpleName();

	private boolean mCanScrollToRight = true;
	private boolean mCanScrollToLeft = true;

	private float lastX;
	private float dragOffset;
	private float startX;
	private float downX;
	
	private ScrollListener scrollListener;
	
	public enum ScrollDirection {
		RIGHT,
		LEFT,
		MIDDLE;
	}
	
	public interface ScrollListener {
		void onSlide(ScrollDirection direction, float x);
	}

	public RecordViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			dragOffset = ev.getX() - downX;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			startX = 0;
			dragOffset = 0;
			break;
		default:
			break;
		}

		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = super.onInterceptTouchEvent(ev);
		return result;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Logger.debug(tag, "dispatchTouchEvent: " + ev.getAction() + "     x : " + ev.getX() + "  mCanScrollToRight: " + mCanScrollToRight + "   mCanScrollToLeft: " + mCanScrollToLeft);
		// Unlike onTouchEvent, this switch uses the raw action, so the pointer-indexed actions of
		// multi-touch fall to default.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			downX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			float motionValue = ev.getX() - lastX;
			Logger.debug(tag, "motionValue: " + motionValue);
			
			if (motionValue < 0 && !mCanScrollToRight) { //右滑
				if (scrollListener != null) {
					scrollListener.onSlide(ScrollDirection.RIGHT, ev.getX() - downX);
				}
				// Returning true without calling super hides the move from the pager. lastX is not
				// updated, so the next move is measured from the last allowed point.
				return true;
				
			} else if (motionValue > 0 && !mCanScrollToLeft) { //左滑
				if (scrollListener != null) {
					scrollListener.onSlide(ScrollDirection.LEFT, ev.getX() - downX);
				}
				return true;
			}
			lastX = ev.getX();
			break;
		default:
			break;
		}

		return super.dispatchTouchEvent(ev);
	}

	public MyViewPager.SlideDirection getCurSlideOrietation() {
		// A positive offset maps to RIGHT, a negative one to LEFT and zero to MIDDLE. For example,
		// down at 300 and moved to 250 gives -50, which is LEFT. The offset reads 0 again after UP
		// or CANCEL.
		return dragOffset > 0 ? MyViewPager.SlideDirection.RIGHT : dragOffset < 0 ? MyViewPager.SlideDirection.LEFT : MyViewPager.SlideDirection.MIDDLE;
	}

	public void setCanScrollToRight(boolean t) {
		mCanScrollToRight = t;
	}
	
	public void setCanScrollToLeft(boolean t) {
		mCanScrollToLeft = t;
	}
	
	public void setOnPageSrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
}
