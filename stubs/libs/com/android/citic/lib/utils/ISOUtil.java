/*
 * Stand-in for the ISOUtil of an outside library that no registry serves: the two calls the
 * project makes, written from its callers.
 */
package com.android.citic.lib.utils;

public class ISOUtil {
	/**
	 * Left-pads with zeros to the given length.
	 */
	public static String zeropad(String s, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < len; i++) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}

	/**
	 * Upper-case hex of the bytes.
	 */
	public static String hexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}
}
