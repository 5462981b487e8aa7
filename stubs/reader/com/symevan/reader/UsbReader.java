/*
 * Stand-in for the card reader device's USB side: a device with one interface and bulk IN/OUT
 * endpoints, attached through Robolectric's UsbManager shadow. Once the app claims the interface,
 * a thread answers each command read from bulk OUT with a 2-byte length and the reply on bulk IN.
 * Tests that use it take ReaderConnection as a shadow: @Config(shadows = UsbReader.ReaderConnection.class).
 */
package com.symevan.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class UsbReader {
	static volatile StandInReader current;

	public final StandInReader reader = new StandInReader();
	private final UsbManager manager;
	private final UsbDevice device;

	public UsbReader(Context context) {
		current = reader;
		manager = context.getSystemService(UsbManager.class);
		UsbInterface face = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		face.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "reader", 0, 50);
		config.setInterfaces(new Parcelable[] { face });
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Reader", "Reader",
				"1.0", new UsbConfiguration[] { config }, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		shadowOf(manager).addOrUpdateUsbDevice(device, false);
	}

	/**
	 * The system's part of a permission request: grants access and broadcasts the answer.
	 */
	public void grant(Context context) {
		manager.grantPermission(device);
		context.sendBroadcast(new Intent("com.symevan.USB_PERMISSION").setPackage(context.getPackageName())
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
	}

	@Implements(UsbDeviceConnection.class)
	public static class ReaderConnection extends ShadowUsbDeviceConnection {
		@Implementation
		@Override
		protected boolean claimInterface(UsbInterface face, boolean force) {
			boolean claimed = super.claimInterface(face, force);
			Thread answering = new Thread(this::answer);
			answering.setDaemon(true);
			answering.start();
			return claimed;
		}

		private void answer() {
			InputStream commands = getOutgoingDataStream();
			byte[] buf = new byte[4096];
			while (true) {
				try {
					// A blocking read would notice a write only on its next one-second poll.
					if (commands.available() == 0) {
						Thread.sleep(5);
						continue;
					}
					int n = commands.read(buf);
					byte[] reply = current.answer(Arrays.copyOf(buf, n));
					if (reply != null) {
						byte[] framed = new byte[reply.length + 2];
						framed[0] = (byte) (reply.length >> 8);
						framed[1] = (byte) reply.length;
						System.arraycopy(reply, 0, framed, 2, reply.length);
						writeIncomingData(framed);
					}
				} catch (IOException | InterruptedException e) {
					return;
				}
			}
		}
	}
}
