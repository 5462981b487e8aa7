package com.symevan;

/**
 * A command APDU: four header bytes, Lc data bytes, and Le.
 */
public class Apdu_Send {
	private byte[] command;
	private short lc;
	private short le;
	private byte[] dataIn;

	public void setCommand(byte[] command) {
		this.command = command;
	}

	public void setLC(short lc) {
		this.lc = lc;
	}

	public void setLE(short le) {
		this.le = le;
	}

	public void setDataIn(byte[] dataIn) {
		this.dataIn = dataIn;
	}

	/**
	 * Header, then Lc and the first Lc data bytes when Lc is not 0, then Le when it is not 0.
	 */
	public byte[] getBytes() {
		int lcLen = lc > 0 ? 1 + lc : 0;
		byte[] out = new byte[4 + lcLen + (le > 0 ? 1 : 0)];
		System.arraycopy(command, 0, out, 0, 4);
		if (lc > 0) {
			out[4] = (byte) lc;
			System.arraycopy(dataIn, 0, out, 5, lc);
		}
		if (le > 0) {
			out[4 + lcLen] = (byte) le;
		}
		return out;
	}
}
