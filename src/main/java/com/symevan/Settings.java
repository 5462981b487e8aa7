package com.symevan;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.symevan.utils.StringUtils;

import java.nio.charset.Charset;

/**
 * The reader's commands. A command is one code byte plus arguments; the reply is one status byte
 * (00 = OK) plus payload. Status commands return the whole reply in hex, data commands the
 * payload, or null unless the status is 00. No reply in time gives null.
 */
public class Settings {
	public static final int SLOT_IC = 0;
	public static final int SLOT_NFC = 5;

	private static Settings instance;
	private final SwipeHandler handler;

	/**
	 * One shared instance: the first handler passed wins.
	 */
	public static synchronized Settings getInstance(SwipeHandler handler) {
		if (instance == null) {
			instance = new Settings(handler);
		}
		return instance;
	}

	public Settings(SwipeHandler handler) {
		this.handler = handler;
	}

	private String send(String command) {
		byte[] reply = handler.exchange(StringUtils.convertHexToBytes(command));
		return reply == null ? null : StringUtils.convertBytesToHex(reply);
	}

	private String data(String command) {
		String reply = send(command);
		return reply != null && reply.startsWith("00") ? reply.substring(2) : null;
	}

	/**
	 * A status command whose success fires an event.
	 */
	private String sendAndFire(String command, int type, String message) {
		String res = send(command);
		if (res != null && res.startsWith("00")) {
			handler.fire(type, message);
		}
		return res;
	}

	private static String hexByte(int value) {
		return String.format("%02x", value);
	}

	public String readVersion() {
		return data("01");
	}

	public String magOpen() {
		return sendAndFire("10", SwipeEvent.TYPE_STARTED, "Magnetic head opened");
	}

	public String magSwipe() {
		return send("11");
	}

	public String magRead() {
		return data("12");
	}

	public String magReset() {
		return sendAndFire("13", SwipeEvent.TYPE_STOPPED, "Magnetic head reset");
	}

	public boolean magDebug() {
		String res = send("14");
		return res != null && res.startsWith("00");
	}

	public String reset(int slot) {
		return data("20" + hexByte(slot));
	}

	public String getDataWithAPDU(int slot, Apdu_Send apdu) {
		return data("21" + hexByte(slot) + StringUtils.convertBytesToHex(apdu.getBytes()));
	}

	public String getDataWithAPDU(Apdu_Send apdu) {
		return getDataWithAPDU(SLOT_IC, apdu);
	}

	public String m1Request() {
		return data("30");
	}

	public String m1Select(String uid) {
		return data("31" + uid);
	}

	public String m1Auth(String sector, String key) {
		return send("32" + sector + key);
	}

	public String m1ReadBlock(String block) {
		return data("33" + block);
	}

	/**
	 * Request, select and authenticate, then blocks 00 to 02 of the sector: 96 hex digits, or null
	 * when a step fails.
	 */
	public String m1ReadSec(String key, String sector) {
		String uid = m1Request();
		if (uid == null || m1Select(uid) == null) {
			return null;
		}
		String auth = m1Auth(sector, key);
		if (auth == null || !auth.startsWith("00")) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String block : new String[] { "00", "01", "02" }) {
			String res = m1ReadBlock(block);
			if (res == null) {
				return null;
			}
			sb.append(res);
		}
		return sb.toString();
	}

	public String writeIDReset() {
		return send("40");
	}

	public String getIDData() {
		return data("41");
	}

	public String writeIDOff() {
		return send("42");
	}

	public String padInput() {
		return send("50");
	}

	public String padGetKeyValue() {
		return data("51");
	}

	public String padClose() {
		return send("52");
	}

	public String prnStr(String text) {
		return send("60" + StringUtils.convertBytesToHex(text.getBytes(Charset.forName("GBK"))));
	}

	public String prnImg(Bitmap bitmap) {
		return send("61" + picture(bitmap));
	}

	public String setShowPicture(Bitmap bitmap) {
		return send("62" + picture(bitmap));
	}

	/**
	 * Width and height (2 bytes each), then 1-bit rows, most significant bit first, 1 = dark.
	 */
	private static String picture(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int rowBytes = (w + 7) / 8;
		byte[] rows = new byte[rowBytes * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = bitmap.getPixel(x, y);
				if (Color.red(c) + Color.green(c) + Color.blue(c) < 384) {
					rows[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
				}
			}
		}
		return String.format("%04x%04x", w, h) + StringUtils.convertBytesToHex(rows);
	}
}
