/*
 * Finishes as soon as it is created, so launching it shows no screen of its own.
 */
package com.cyvonex.app_school.framework;

import android.app.Activity;
import android.os.Bundle;

public class StackUpActivity extends Activity {
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
