package com.symevan.utils;

import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Soft keyboard helpers for screens with input fields.
 */
public class DevilUtil {
	/**
	 * True when the focused view is an input field and the touch falls outside it.
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (!(v instanceof EditText)) {
			return false;
		}
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		float x = event.getX();
		float y = event.getY();
		return x < loc[0] || x > loc[0] + v.getWidth() || y < loc[1] || y > loc[1] + v.getHeight();
	}

	public static void hideSoftInput(IBinder token, InputMethodManager im) {
		if (token != null) {
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
