/*
 * Shows short toasts through one reused Toast whose view is a styled TextView. Both are built on
 * the first call from the application context; later calls only replace the text and call show
 * again. Because the same Toast is reused, a new message replaces the text of the one on screen.
 */
package com.cyvonex.app_school.ad;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonex.app_school.R;
import com.cyvonex.config.Logger;

public final class ToastUtil {
	private static Toast toast;
	private static TextView textView;

	// 负责初始化Toast对象
	private static void initToast(Context context) {
		Context app = context.getApplicationContext();
		if (toast == null && textView == null) {
			toast = Toast.makeText(app, "", Toast.LENGTH_SHORT);
			textView = new TextView(app);
			textView.setBackgroundResource(R.drawable.round_rect_toast_shape);
			int paddingTopBottom = (int)app.getResources().getDimension(R.dimen.round_rect_toast_padding_top_bottom);
			int paddingLeftRight = (int)app.getResources().getDimension(R.dimen.round_rect_toast_padding_left_right);
			textView.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
			textView.setTextColor(app.getResources().getColor(R.color.round_rect_toast_text_color));
			toast.setView(textView);
		}
	}

	public static void show(Context context, String message) {
		try {
			initToast(context);
		} catch (IllegalStateException e) {
			Logger.errorWithCause("ToastUtil", "Exception", e);
		}
		textView.setText(message);
		toast.show();
	}

	/**
	 * Gravity is set on the shared toast and is never reset, so once this has run, later calls to
	 * show also appear centered.
	 */
	public static void showCentered(Context context, String message) {
		try {
			initToast(context);
		} catch (IllegalStateException e) {
			Logger.errorWithCause("ToastUtil", "Exception", e);
		}
		textView.setText(message);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
