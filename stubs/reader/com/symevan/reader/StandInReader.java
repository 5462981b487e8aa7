/*
 * Stand-in for the card reader device: plain Java answering the reader protocol (a code byte plus
 * arguments; a status byte, 00 = OK, plus payload) from state that a run sets. BleReader and
 * UsbReader hook it up to Robolectric's Bluetooth and USB shadows.
 */
package com.symevan.reader;

import com.symevan.utils.StringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class StandInReader {
	/** A contact or contactless card: its ATR and the answer to each command (by prefix). */
	public static class Card {
		public final String atr;
		public final Map<String, String> answers = new HashMap<String, String>();

		public Card(String atr) {
			this.atr = atr;
		}

		public Card answer(String command, String response) {
			answers.put(command.toUpperCase(), response);
			return this;
		}

		String respond(String apdu) {
			String best = null;
			for (String key : answers.keySet()) {
				if (apdu.toUpperCase().startsWith(key) && (best == null || key.length() > best.length())) {
					best = key;
				}
			}
			return best == null ? "6A82" : answers.get(best);
		}
	}

	/** An M1 card: its UID, a key per sector and 16 sectors of 4 blocks (32 hex digits each). */
	public static class M1Card {
		public final String uid;
		public final String[] keys = new String[16];
		public final String[][] blocks = new String[16][4];

		public M1Card(String uid, String key) {
			this.uid = uid;
			for (int s = 0; s < 16; s++) {
				keys[s] = key;
				for (int b = 0; b < 4; b++) {
					blocks[s][b] = String.format("%02X%02X%028d", s, b, 0);
				}
			}
		}
	}

	public String version = "V1.0";
	public boolean headWorks = true;
	public boolean headDebug = false;
	/** Track texts of a swiped magnetic card; null when none is swiped. */
	public String[] swiped;
	public Card contact;
	public Card contactless;
	public M1Card m1;
	public String idFrame;
	/** The ID module is on from a reset with a card until it is powered off. */
	public boolean idOn;
	public final Queue<String> padKeys = new LinkedList<String>();
	public boolean padOpen;
	public final List<String> printed = new ArrayList<String>();
	/** Width and height of the last image printed, and of the last one shown. */
	public int[] printedImage;
	public int[] shownImage;
	/** While false the reader answers nothing. */
	public boolean answering = true;
	private int authSector = -1;

	/**
	 * The reply to one command, or null when the reader does not answer.
	 */
	public synchronized byte[] answer(byte[] command) {
		if (!answering) {
			return null;
		}
		String hex = StringUtils.convertBytesToHex(command);
		String args = hex.substring(2);
		switch (hex.substring(0, 2)) {
		case "01":
			return ok(StringUtils.convertBytesToHex(version.getBytes()));
		case "10":
			return status(headWorks);
		case "11":
			return status(swiped != null);
		case "12":
			if (swiped == null) {
				return status(false);
			}
			StringBuilder tracks = new StringBuilder();
			for (String track : swiped) {
				tracks.append(String.format("%02x", track.length()))
						.append(StringUtils.convertBytesToHex(track.getBytes()));
			}
			swiped = null;
			return ok(tracks.toString());
		case "13":
			return status(true);
		case "14":
			return status(headDebug);
		case "20":
			Card card = slot(args);
			return card == null ? status(false) : ok(card.atr);
		case "21":
			card = slot(args);
			if (card == null) {
				return status(false);
			}
			String r = card.respond(args.substring(2));
			return ok(String.format("%04x", r.length() / 2) + r);
		case "30":
			return m1 == null ? status(false) : ok(m1.uid);
		case "31":
			return m1 != null && m1.uid.equalsIgnoreCase(args) ? ok("08") : status(false);
		case "32":
			int sector = Integer.parseInt(args.substring(0, 2), 16);
			authSector = m1 != null && m1.keys[sector].equalsIgnoreCase(args.substring(2)) ? sector : -1;
			return status(authSector >= 0);
		case "33":
			return authSector < 0 ? status(false) : ok(m1.blocks[authSector][Integer.parseInt(args, 16)]);
		case "40":
			idOn = idFrame != null;
			return status(idOn);
		case "41":
			return idOn ? ok(idFrame) : status(false);
		case "42":
			idOn = false;
			return status(true);
		case "50":
			padOpen = true;
			return status(true);
		case "51":
			String key = padKeys.poll();
			return ok(key == null ? "00" : key);
		case "52":
			padOpen = false;
			return status(true);
		case "60":
			printed.add(new String(StringUtils.convertHexToBytes(args), Charset.forName("GBK")));
			return status(true);
		case "61":
		case "62":
			int[] size = { Integer.parseInt(args.substring(0, 4), 16), Integer.parseInt(args.substring(4, 8), 16) };
			if (hex.startsWith("61")) {
				printedImage = size;
			} else {
				shownImage = size;
			}
			return status(true);
		default:
			return status(false);
		}
	}

	private Card slot(String args) {
		return args.startsWith("05") ? contactless : args.startsWith("00") ? contact : null;
	}

	private static byte[] status(boolean ok) {
		return new byte[] { (byte) (ok ? 0x00 : 0xFF) };
	}

	private static byte[] ok(String payload) {
		return StringUtils.convertHexToBytes("00" + payload);
	}
}
