/*
 * Stand-in for the native EMV kernel, which no registry serves. It runs a contactless quick
 * transaction only through TransAPDU.onTransmitApdu: select PPSE, select the AID it names, read
 * record 1 of SFI 1. It keeps the card's tags (and the amount as 9F02) for getIcField and
 * EmvGetTLVData. A card with track 2 and an available offline amount (9F5D) is approved with that
 * balance (result 0x40), one with track 2 alone goes online (0x80), one without is declined (0x00).
 */
package mobile.android.emvl2test.activity;

import java.util.LinkedHashMap;
import java.util.Map;

public class EmvCoreJNI {
	private static final String SELECT_PPSE = "00A404000E325041592E5359532E444446303100";
	private static final String READ_RECORD = "00B2010C00";

	private final Map<Integer, String> tags = new LinkedHashMap<Integer, String>();
	private TransAPDU trans;
	private String amount = "000000000000";

	/**
	 * The kernel's data folder.
	 */
	public String exists() {
		return System.getProperty("java.io.tmpdir");
	}

	public void addTransMethod(TransAPDU trans) {
		this.trans = trans;
	}

	public void EmvQTransParamInit(String amount) {
		this.amount = amount;
	}

	/**
	 * 0 when the card answered every step, -1 otherwise.
	 */
	public int EmvQTrans(byte[] balance, byte[] result, byte[] cvm) {
		tags.clear();
		if (send(SELECT_PPSE) == null || !tags.containsKey(0x4F)) {
			return -1;
		}
		String aid = tags.get(0x4F);
		if (send("00A40400" + String.format("%02X", aid.length() / 2) + aid + "00") == null
				|| send(READ_RECORD) == null) {
			return -1;
		}
		tags.put(0x9F02, amount);
		cvm[0] = 0;
		String available = tags.get(0x9F5D);
		if (!tags.containsKey(0x57)) {
			result[0] = 0x00;
		} else if (available != null && available.length() == balance.length * 2) {
			for (int i = 0; i < balance.length; i++) {
				balance[i] = (byte) Integer.parseInt(available.substring(2 * i, 2 * i + 2), 16);
			}
			result[0] = 0x40;
		} else {
			result[0] = (byte) 0x80;
		}
		return 0;
	}

	/**
	 * Sends one command and keeps the tags of a 9000 answer; null for any other answer.
	 */
	private byte[] send(String hex) {
		byte[] cmd = new byte[hex.length() / 2];
		for (int i = 0; i < cmd.length; i++) {
			cmd[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		byte[] r = trans.onTransmitApdu(cmd);
		if (r == null || r.length < 2 || r[r.length - 2] != (byte) 0x90 || r[r.length - 1] != 0) {
			return null;
		}
		parse(r, 0, r.length - 2);
		return r;
	}

	private void parse(byte[] b, int from, int to) {
		int i = from;
		while (i < to) {
			int first = b[i++] & 0xFF;
			int tag = first;
			if ((first & 0x1F) == 0x1F) {
				do {
					tag = (tag << 8) | (b[i] & 0xFF);
				} while ((b[i++] & 0x80) != 0);
			}
			int len = b[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				for (len = 0; n > 0; n--) {
					len = (len << 8) | (b[i++] & 0xFF);
				}
			}
			if ((first & 0x20) != 0) {
				parse(b, i, i + len);
			} else {
				StringBuilder sb = new StringBuilder();
				for (int k = i; k < i + len; k++) {
					sb.append(String.format("%02X", b[k] & 0xFF));
				}
				tags.put(tag, sb.toString());
			}
			i += len;
		}
	}

	/**
	 * The known tags of the list as concatenated TLVs (upper-case hex).
	 */
	public String getIcField(int[] tagList) {
		StringBuilder sb = new StringBuilder();
		for (int tag : tagList) {
			String value = tags.get(tag);
			if (value != null) {
				sb.append(String.format(tag > 0xFF ? "%04X" : "%02X", tag));
				sb.append(String.format("%02X", value.length() / 2)).append(value);
			}
		}
		return sb.toString();
	}

	public String EmvGetTLVData(int tag) {
		return tags.get(tag);
	}
}
