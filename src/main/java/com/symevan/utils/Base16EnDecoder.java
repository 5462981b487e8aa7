package com.symevan.utils;

/**
 * Hex decoding, as StringUtils does it.
 */
public class Base16EnDecoder {
	public static byte[] Decode(String hex) {
		return StringUtils.convertHexToBytes(hex);
	}
}
