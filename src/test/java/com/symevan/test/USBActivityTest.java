/*
 * Tests the USB screen, whose reader connection is replaced by the UsbReader.ReaderConnection
 * shadow, and SocketSendUtil. The screen connects only once permission is granted. Each button
 * then reaches the reader, and the status shows the reply.
 */
package com.symevan.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symevan.reader.StandInReader;
import com.symevan.reader.UsbReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReader.ReaderConnection.class)
public class USBActivityTest {
	@Test
	public void openAsksPermissionThenConnectsAndEachButtonReachesTheReader() {
		UsbReader usb = new UsbReader(Bench.app());
		USBActivity a = Robolectric.setupActivity(USBActivity.class);
		a.findViewById(R.id.btnOpen).performClick();
		// The first tap only asks for permission; the link comes up after usb.grant.
		assertFalse(a._handler.isConnected());
		usb.grant(a);
		Bench.idle();
		assertTrue(a._handler.isConnected());
		a.findViewById(R.id.btnOpen).performClick();
		// The second tap reads the version, the same 56312e30 read in MainActivityTest, here after
		// 00.
		Bench.until("version", () -> Bench.text(a, R.id.status).equals("0056312e30"));

		usb.reader.contact = new StandInReader.Card("3b6900")
				.answer("00a404000e315041592e5359532e4444463031", "6f0ee18652ec61ac");
		a.findViewById(R.id.btnIcReset).performClick();
		Bench.until("ATR", () -> Bench.text(a, R.id.status).equals("003b6900"));
		a.findViewById(R.id.btnIcRandom).performClick();
		// The answer's 8 bytes follow a length byte of 08.
		Bench.until("PSE", () -> Bench.text(a, R.id.status).equals("0000086f0ee18652ec61ac"));

		a.findViewById(R.id.btnMag).performClick();
		Bench.until("picture", () -> usb.reader.shownImage != null);
		assertArrayEquals(new int[] { 48, 24 }, usb.reader.shownImage);

		usb.reader.m1 = new StandInReader.M1Card("a1b2c3d4", "FFFFFFFFFFFF");
		// keys[14] no longer holds the default key, and the awaited status carries 0e (14), then
		// 03.
		usb.reader.m1.keys[14] = "EEEEEEEEEEEE";
		a.findViewById(R.id.btnM1).performClick();
		Bench.until("block 3", () -> Bench.text(a, R.id.status).equals("000e03" + "0".repeat(28)));
	}

	@Test
	public void socketSendUtilDeliversLinesToLocalServer() throws Exception {
		// Port 0 lets the system pick a free port. The 5-second accept timeout fails the test
		// instead of hanging, and readLine needs the data to end with a line break.
		try (ServerSocket server = new ServerSocket(0)) {
			SocketSendUtil socket = SocketSendUtil.getInstance();
			socket.init("192.0.2.1", server.getLocalPort());
			socket.sendData("onParseData:00");
			server.setSoTimeout(5000);
			try (Socket s = server.accept()) {
				assertEquals("onParseData:00", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
			}
		}
	}
}
