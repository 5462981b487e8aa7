package com.symevan.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.symevan.SwipeEvent;
import com.symevan.SwipeHandler;

import java.nio.ByteBuffer;

/**
 * The reader over USB: commands go out on bulk OUT; each reply comes in on bulk IN as a 2-byte
 * length and the reply, read through a queued UsbRequest.
 */
public class UsbHandler extends SwipeHandler {
	private static final String ACTION_PERMISSION = "com.symevan.USB_PERMISSION";

	private final UsbManager manager;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbEndpoint out;
	private UsbEndpoint in;
	private UsbRequest request;

	public UsbHandler(Context context) {
		super(context);
		manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Opens the first attached device: a USBConstants code.
	 */
	public int connect() {
		if (connected) {
			return USBConstants.USB_OK;
		}
		if (manager.getDeviceList().isEmpty()) {
			return USBConstants.USB_NO_DEVICE;
		}
		device = manager.getDeviceList().values().iterator().next();
		if (!manager.hasPermission(device)) {
			return USBConstants.USB_NO_PERMISSION;
		}
		connection = manager.openDevice(device);
		UsbInterface face = device.getInterface(0);
		if (connection == null || !connection.claimInterface(face, true)) {
			return USBConstants.USB_OPEN_FAILED;
		}
		for (int i = 0; i < face.getEndpointCount(); i++) {
			UsbEndpoint ep = face.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
					in = ep;
				} else {
					out = ep;
				}
			}
		}
		request = new UsbRequest();
		request.initialize(connection, in);
		connected = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (connected) {
					ByteBuffer head = read(2);
					ByteBuffer body = head == null ? null : read(head.getShort(0) & 0xFFFF);
					if (body == null) {
						break;
					}
					onReply(body.array());
				}
			}
		}).start();
		fire(SwipeEvent.TYPE_CONNECTED, "USB reader connected...");
		return USBConstants.USB_OK;
	}

	private ByteBuffer read(int length) {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		if (!request.queue(buffer) || connection.requestWait() != request) {
			return null;
		}
		return buffer;
	}

	/**
	 * Asks the system for access to the device; the answer arrives through onPermission.
	 */
	public void checkPermission() {
		if (device == null) {
			return;
		}
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				c.unregisterReceiver(this);
				boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				fire(granted ? SwipeEvent.TYPE_PERMISSION_GRANTED : SwipeEvent.TYPE_PERMISSION_DENIED,
						granted ? "USB permission granted" : "USB permission denied");
			}
		}, new IntentFilter(ACTION_PERMISSION));
		Intent intent = new Intent(ACTION_PERMISSION).setPackage(context.getPackageName());
		manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, 0));
	}

	@Override
	protected boolean write(byte[] data) {
		return connection.bulkTransfer(out, data, data.length, 1000) >= 0;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (connected) {
			connected = false;
			request.close();
			connection.close();
		}
	}
}
