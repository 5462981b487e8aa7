package com.symevan.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {
	@Test
	public void baseTitleStatusKeyboardAndBack() {
		ICCardActivity a = Robolectric.setupActivity(ICCardActivity.class);
		assertEquals("接触IC卡", Bench.text(a, R.id.base_title));
		ImageView status = a.findViewById(R.id.base_status);
		assertEquals(R.drawable.disconnect, shadowOf(status.getDrawable()).getCreatedFromResId());
		Bench.connect();
		assertEquals(R.drawable.connect, shadowOf(status.getDrawable()).getCreatedFromResId());
		List<String> seen = Bench.record(a, R.id.ic_status);
		status.performClick();
		Bench.idle();
		assertTrue(seen.contains("蓝牙已经链接上,请勿重新链接..."));

		EditText field = new EditText(a);
		a.baseMainFrame.addView(field, 200, 50);
		a.baseMainFrame.layout(0, 0, 480, 800);
		field.requestFocus();
		shadowOf(a).setCurrentFocus(field);
		InputMethodManager im = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		im.showSoftInput(field, 0);
		assertTrue(shadowOf(im).isSoftInputVisible());
		long now = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 700, 0));
		assertFalse(shadowOf(im).isSoftInputVisible());

		a.findViewById(R.id.base_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void loadingDialogShowsMessageWithAnimation() {
		Activity a = Robolectric.setupActivity(Activity.class);
		new LoadingDialogStyle(a, "Loading...").show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView text = (TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Loading...", text.getText().toString());
		assertTrue(text.getAnimation() instanceof RotateAnimation);
		assertEquals(R.style.loading_dialog_style, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());
	}

	@Test
	public void portAdapterShowsOneNameARow() {
		Activity a = Robolectric.setupActivity(Activity.class);
		ListView list = new ListView(a);
		list.setAdapter(new PortAdapter(a, R.layout.item_port, new String[] { "COM1", "COM2" }));
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		assertEquals("COM2", ((TextView) list.getChildAt(1).findViewById(R.id.port_item)).getText().toString());
	}
}
