package com.symevan.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.symevan.reader.BleReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void statusIconConnectsThenReportsTheLink() {
		ZCSApplication app = (ZCSApplication) RuntimeEnvironment.getApplication();
		new BleReader(app);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ImageView icon = main.findViewById(R.id.base_status);
		TextView status = main.findViewById(R.id.main_status);

		icon.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.getHandler().isConnected());
		assertEquals(R.drawable.connect, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("Reader connected...", status.getText().toString());

		icon.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Reader has connected...", status.getText().toString());
	}
}
