package com.symevan.test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.symevan.reader.BleReader;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the app's reader connected over BLE, the main looper run until a condition holds,
 * and every text a status line showed.
 */
final class Bench {
	static ZCSApplication app() {
		return (ZCSApplication) RuntimeEnvironment.getApplication();
	}

	static BleReader connect() {
		BleReader ble = new BleReader(app());
		app().scanBLE();
		idle();
		assertTrue(app().getHandler().isConnected());
		return ble;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void until(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			idle();
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static List<String> record(Activity activity, int id) {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		((TextView) activity.findViewById(id)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				seen.add(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});
		return seen;
	}
}
