package com.symevan;

/**
 * One reader event: its type and its text (a message, or a reply in hex).
 */
public class SwipeEvent {
	public static final int TYPE_CONNECTED = 1;
	public static final int TYPE_DISCONNECTED = 2;
	public static final int TYPE_STARTED = 3;
	public static final int TYPE_STOPPED = 4;
	public static final int TYPE_READDATA = 5;
	public static final int TYPE_PARSEDATA = 6;
	public static final int TYPE_PERMISSION_GRANTED = 7;
	public static final int TYPE_PERMISSION_DENIED = 8;

	private int type;
	private String value;

	public SwipeEvent(int type, String value) {
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
