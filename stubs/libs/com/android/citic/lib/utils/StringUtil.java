/*
 * Stand-in for the StringUtil of an outside library that no registry serves: the one call the
 * project makes, written from its caller.
 */
package com.android.citic.lib.utils;

import java.math.BigDecimal;

public class StringUtil {
	/**
	 * Amount digits in cents to a figure with two decimals: "000000012345" gives "123.45".
	 */
	public static String TwoWei(String digits) {
		return new BigDecimal(digits).movePointLeft(2).toPlainString();
	}
}
