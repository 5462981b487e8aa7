/*
 * Starts the app in Robolectric with the stand-in reader and prints what its screens show:
 * MainActivity (connected over BLE, then each of its screens opened in turn) and USBActivity
 * (opened over USB). Run by the README's start command, not by the test suite.
 */
package com.symevan.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symevan.test.MainActivity;
import com.symevan.test.R;
import com.symevan.test.USBActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReader.ReaderConnection.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		new BleReader(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		show(main);
		main.findViewById(R.id.btnConnect).performClick();
		settle();
		System.out.println("-- after Connect:");
		show(main);
		int[] buttons = { R.id.btnmagneticcard, R.id.btniccard, R.id.btnrfcard, R.id.btnm1card, R.id.btnidcard,
				R.id.btnprint, R.id.btnpad };
		for (int id : buttons) {
			main.findViewById(id).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			settle();
			System.out.println("-- " + ((TextView) main.findViewById(id)).getText() + " opens:");
			show(screen.get());
			screen.pause().stop().destroy();
		}

		UsbReader usb = new UsbReader(RuntimeEnvironment.getApplication());
		USBActivity usbScreen = Robolectric.setupActivity(USBActivity.class);
		show(usbScreen);
		usbScreen.findViewById(R.id.btnOpen).performClick();
		usb.grant(usbScreen);
		settle();
		usbScreen.findViewById(R.id.btnOpen).performClick();
		settle();
		System.out.println("-- after Open and the permission granted:");
		show(usbScreen);
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		print(activity.getWindow().getDecorView(), activity);
	}

	private static void print(View view, Activity activity) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), activity);
			}
		} else if (view instanceof TextView) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageView && view.getId() != View.NO_ID && ((ImageView) view).getDrawable() != null) {
			int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			System.out.println("  " + activity.getResources().getResourceEntryName(view.getId()) + ": "
					+ (res > 0 ? activity.getResources().getResourceEntryName(res) : "picture"));
		}
	}
}
