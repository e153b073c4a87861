/*
 * An EditText that shows a clear icon at its right end when it has text and clears itself when
 * that icon is tapped. Focus changes show the icon only when the field is focused and non-empty.
 * Every text change refreshes the icon and reports INPUTTING or NULL to the single
 * EditTextStateListener, if one is set.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyvonex.app_school.R;
import com.cyvonex.video.VideoPlayerView;

public class ClearEditText extends AppCompatEditText implements TextWatcher, View.OnFocusChangeListener {
	private Context context;
	private EditTextStateListener listener;
	public static final int EDITTEXT_STATE_INPUTTING = 6;
	public static final int EDITTEXT_STATE_NULL = 5;
	private Drawable clearDrawable;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		// A right drawable from XML is used if there is one. Otherwise a default icon is used.
		// Bounds are set here because setCompoundDrawables, unlike the intrinsic-bounds variant,
		// draws nothing without them.
		clearDrawable = getCompoundDrawables()[2];
		if (clearDrawable == null) {
			clearDrawable = getResources().getDrawable(R.drawable.icon_clear_normal);
		}
		clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
		setDeleteVisible(false);
		// Replaces all padding with 14dp on the right only, which also moves the tap zone tested
		// in onTouchEvent.
		setPadding(0, 0, VideoPlayerView.dipToPx(this.context, 14.0F), 0);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	private void setDeleteVisible(boolean visible) {
		Drawable deleteDrawable = visible ? clearDrawable : null;
		// Keeps the left, top and bottom drawables and swaps only the right one.
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], deleteDrawable, getCompoundDrawables()[3]);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			setDeleteVisible(getText().length() > 0);
		} else {
			setDeleteVisible(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Unlike onFocusChange, this shows the icon for any non-empty text, focused or not.
		setDeleteVisible(s.length() > 0);
		if (listener != null) {
			if (s.length() > 0) {
				listener.onStateChanged(EDITTEXT_STATE_INPUTTING);
			} else {
				listener.onStateChanged(EDITTEXT_STATE_NULL);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tap zone is tested only while the icon is currently set.
		if (getCompoundDrawables()[2] != null) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// A tap counts if x lies strictly between the icon's left edge and the start of
				// the right padding. For example, with width 600, right padding 42 and a 48-pixel
				// icon, any x from 511 to 557 clears the text.
				boolean touchable = event.getX() > (getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth())
						&& (event.getX() < ((getWidth() - getPaddingRight())));
				if (touchable) {
					setText("");
				}
			}
		}

		// The superclass still handles every event, so cursor placement and focus work as usual
		// after a clear.
		return super.onTouchEvent(event);
	}

	public interface EditTextStateListener {
		void onStateChanged(int state);
	}

	public void setEditTextStateListener(EditTextStateListener listener) {
		this.listener = listener;
	}

}
