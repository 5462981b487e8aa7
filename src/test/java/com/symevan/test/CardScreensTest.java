/*
 * Drives the card screens against a reader reached over a simulated BLE link. Each test sets what
 * the StandInReader holds (swiped tracks, M1 card, contact or contactless card, head state), opens
 * a screen with Robolectric, and waits for the fields or status texts it shows. Cards change while
 * a screen stays open, so the tests rely on screens that keep polling. Other tests cover three
 * cases: connecting after the screens are open, polling that stops in the background and resumes
 * on return, and destroyed screens that keep their disconnected icon.
 */
package com.symevan.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import com.symevan.reader.BleReader;
import com.symevan.reader.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardScreensTest {
	private static final String TRACK1 = "%B6222021234567890^ZHANG/SAN^2512101?";

	@Test
	public void magneticCardFillsFieldsThenClearsForTrackWithoutSeparators() {
		BleReader ble = Bench.connect();
		ble.reader.swiped = new String[] { TRACK1, ";6222021234567890=2512101?" };
		ActivityController<MagneticCardActivity> c = Robolectric.buildActivity(MagneticCardActivity.class).setup();
		Activity a = c.get();
		Bench.until("card number", () -> Bench.text(a, R.id.mag_cardno).equals("6222021234567890"));
		assertEquals("ZHANG/SAN", Bench.text(a, R.id.mag_holder));
		assertEquals("2512", Bench.text(a, R.id.mag_expdate));

		// The open screen's poller picks up this change. This swipe has track 2 alone, with a
		// longer tail after '=', and the screen then empties the number and holder.
		ble.reader.swiped = new String[] { ";6222021234567890=25121010000000000000?" };
		Bench.until("fields cleared", () -> Bench.text(a, R.id.mag_cardno).isEmpty());
		assertEquals("", Bench.text(a, R.id.mag_holder));
		c.destroy();
	}

	@Test
	public void magneticHeadFailureUnlessDebugSaysOtherwise() {
		BleReader ble = Bench.connect();
		ble.reader.headWorks = false;
		ActivityController<MagneticCardActivity> c = Robolectric.buildActivity(MagneticCardActivity.class).setup();
		Bench.until("failure", () -> Bench.text(c.get(), R.id.mag_status).equals("Magnetic head communication failure..."));
		c.destroy();

		ble.reader.headDebug = true;
		ActivityController<MagneticCardActivity> d = Robolectric.buildActivity(MagneticCardActivity.class).setup();
		Bench.until("polling", () -> Bench.text(d.get(), R.id.mag_status).equals("Pls swipe magnetic credit card..."));
		d.destroy();
	}

	@Test
	public void m1CardWithDefaultKeyFillsBlocksAndOtherKeyFails() {
		BleReader ble = Bench.connect();
		ble.reader.m1 = new StandInReader.M1Card("a1b2c3d4", "FFFFFFFFFFFF");
		ble.reader.m1.blocks[0][1] = "00112233445566778899AABBCCDDEEFF";
		ActivityController<M1Activity> c = Robolectric.buildActivity(M1Activity.class).setup();
		Activity a = c.get();
		Bench.until("blocks", () -> Bench.text(a, R.id.m1_expdate).length() == 32);
		assertEquals("0000" + "0".repeat(28), Bench.text(a, R.id.m1_cardno));
		assertEquals("00112233445566778899aabbccddeeff", Bench.text(a, R.id.m1_holder));
		assertEquals("0002" + "0".repeat(28), Bench.text(a, R.id.m1_expdate));
		c.destroy();

		ble.reader.m1 = new StandInReader.M1Card("a1b2c3d4", "A0A1A2A3A4A5");
		ActivityController<M1Activity> d = Robolectric.buildActivity(M1Activity.class).setup();
		// The status list is checked with contains, so a message that is later replaced can still
		// be found.
		List<String> seen = Bench.record(d.get(), R.id.m1_status);
		Bench.until("failure", () -> seen.contains("M1卡数据读取失败...请使用默认密码m1卡测试"));
		d.destroy();
	}

	@Test
	public void contactlessCardResetsAndAnswersChallenge() {
		BleReader ble = Bench.connect();
		ActivityController<RFActivity> c = Robolectric.buildActivity(RFActivity.class).setup();
		List<String> seen = Bench.record(c.get(), R.id.rf_status);
		Bench.until("reset failure", () -> seen.contains("ic卡复位失败..."));

		ble.reader.contactless = new StandInReader.Card("3b8f8001").answer("0084000008", "41424344454647489000");
		Bench.until("answer", () -> seen.contains("Final(16)==>00000a41424344454647489000"));
		assertTrue(seen.contains("ic卡复位成功"));
		assertTrue(seen.contains("Final(10)==>\0\0\nABCDEFGH\u0090\0"));
		c.destroy();
	}

	@Test
	public void contactCardScreenUsesContactSlot() {
		BleReader ble = Bench.connect();
		// A card only in the contactless slot still leaves this screen failing to reset, which
		// shows it reads the contact slot.
		ble.reader.contactless = new StandInReader.Card("3b8f8001");
		ActivityController<ICCardActivity> c = Robolectric.buildActivity(ICCardActivity.class).setup();
		List<String> seen = Bench.record(c.get(), R.id.ic_status);
		Bench.until("reset failure", () -> seen.contains("ic卡复位失败..."));

		ble.reader.contact = new StandInReader.Card("3b6900").answer("0084000008", "01020304050607089000");
		Bench.until("answer", () -> seen.contains("Final(16)==>00000a01020304050607089000"));
		assertTrue(seen.contains("ic卡复位成功"));
		c.destroy();
	}

	@Test
	public void cardScreensStartPollingWhenReaderConnectsLater() {
		BleReader ble = new BleReader(Bench.app());
		ble.reader.swiped = new String[] { TRACK1 };
		ble.reader.m1 = new StandInReader.M1Card("a1b2c3d4", "FFFFFFFFFFFF");
		ActivityController<MagneticCardActivity> mag = Robolectric.buildActivity(MagneticCardActivity.class).setup();
		ActivityController<M1Activity> m1 = Robolectric.buildActivity(M1Activity.class).setup();
		ActivityController<RFActivity> rf = Robolectric.buildActivity(RFActivity.class).setup();
		List<String> seen = Bench.record(rf.get(), R.id.rf_status);
		// One tap on the magnetic screen's status icon connects, and the other two screens then
		// start polling too.
		mag.get().findViewById(R.id.base_status).performClick();
		Bench.idle();
		Bench.until("card number", () -> Bench.text(mag.get(), R.id.mag_cardno).equals("6222021234567890"));
		Bench.until("blocks", () -> Bench.text(m1.get(), R.id.m1_cardno).length() == 32);
		Bench.until("contactless polling", () -> seen.contains("请刷非接IC卡..."));
		mag.destroy();
		m1.destroy();
		rf.destroy();
	}

	@Test
	public void magneticCardPollsAgainWhenScreenReturns() {
		BleReader ble = Bench.connect();
		ActivityController<MagneticCardActivity> c = Robolectric.buildActivity(MagneticCardActivity.class).setup();
		// Backgrounding must end the poller. The wait checks that no thread still runs code of a
		// class nested in MagneticCardActivity, since such names start with the outer name and $.
		c.pause().stop();
		Bench.until("poller ends", () -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(MagneticCardActivity.class.getName() + "$"))));
		// The track is set only after the poller ended, so the number can come only from polling
		// restarted on resume.
		ble.reader.swiped = new String[] { TRACK1 };
		c.restart().start().resume();
		Bench.until("card number", () -> Bench.text(c.get(), R.id.mag_cardno).equals("6222021234567890"));
		c.destroy();
	}

	@Test
	public void closedScreensNoLongerHearTheReader() {
		List<Activity> closed = new ArrayList<Activity>();
		for (Class<? extends Activity> screen : List.of(MagneticCardActivity.class, M1Activity.class, RFActivity.class,
				ICCardActivity.class, IDCardActivity.class, PrinterActivity.class, PinPadActivity.class)) {
			closed.add(Robolectric.buildActivity(screen).setup().pause().stop().destroy().get());
		}
		Bench.connect();
		for (Activity a : closed) {
			ImageView icon = a.findViewById(R.id.base_status);
			// A screen destroyed before the connection keeps the disconnect icon; toString names
			// the screen that fails.
			assertEquals(a.toString(), R.drawable.disconnect, shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}
}
