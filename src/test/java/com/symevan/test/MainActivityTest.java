/*
 * Checks the main screen in four ways. The status icon connects and reports a second tap, and each
 * button opens its screen. A dropped link shows as disconnected. A command with no reply within
 * the handler's timeout comes back as null.
 */
package com.symevan.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.symevan.reader.BleReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void statusIconConnectsThenReportsTheLink() {
		new BleReader(Bench.app());
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ImageView icon = main.findViewById(R.id.base_status);

		icon.performClick();
		Bench.idle();
		assertTrue(Bench.app().getHandler().isConnected());
		assertEquals(R.drawable.connect, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("Reader connected...", Bench.text(main, R.id.main_status));

		// A tap while already connected reports the existing link instead.
		icon.performClick();
		Bench.idle();
		assertEquals("Reader has connected...", Bench.text(main, R.id.main_status));
	}

	@Test
	public void eachButtonOpensItsScreen() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		int[] ids = { R.id.btnmagneticcard, R.id.btniccard, R.id.btnrfcard, R.id.btnm1card, R.id.btnidcard,
				R.id.btnprint, R.id.btnpad };
		Class<?>[] screens = { MagneticCardActivity.class, ICCardActivity.class, RFActivity.class, M1Activity.class,
				IDCardActivity.class, PrinterActivity.class, PinPadActivity.class };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			// getNextStartedActivity takes each started intent off the queue, so every pass sees
			// only the intent of its own click.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void droppedLinkShowsDisconnected() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		BleReader ble = Bench.connect();
		ble.drop();
		Bench.idle();
		assertFalse(Bench.app().getHandler().isConnected());
		ImageView icon = main.findViewById(R.id.base_status);
		assertEquals(R.drawable.disconnect, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("Reader disconnected...", Bench.text(main, R.id.main_status));
	}

	@Test
	public void commandWithoutReplyInTimeGivesNull() {
		BleReader ble = Bench.connect();
		// The first read shows the reader answering. With answering off and a timeout of 1, the
		// second read gives null only after at least 1000 ms.
		assertEquals("56312e30", Bench.app().getSetting().readVersion());
		ble.reader.answering = false;
		Bench.app().getHandler().setTimeout(1);
		long start = System.currentTimeMillis();
		assertNull(Bench.app().getSetting().readVersion());
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}
}
