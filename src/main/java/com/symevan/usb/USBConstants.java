package com.symevan.usb;

/**
 * Results of UsbHandler.connect().
 */
public class USBConstants {
	public static final int USB_OK = 0;
	public static final int USB_NO_DEVICE = 1;
	public static final int USB_NO_PERMISSION = 2;
	public static final int USB_OPEN_FAILED = 3;
}
