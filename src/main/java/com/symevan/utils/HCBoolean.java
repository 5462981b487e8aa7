package com.symevan.utils;

public class HCBoolean {
	/**
	 * True for null or the empty string.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
