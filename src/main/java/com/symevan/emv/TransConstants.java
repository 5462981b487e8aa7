package com.symevan.emv;

/**
 * Result codes and result map keys of NFCEmvHandler.
 */
public class TransConstants {
	public static final int NFC_INIT = -1;
	public static final int TRANS_OK = 0;
	public static final int TRANS_ERROR = 1;

	public static final int SWIPE_NFC = 3;

	public static final String TRANS_RESULT = "TRANS_RESULT";
	public static final String CARD_TYPE = "CARD_TYPE";
	public static final String CARD_55FIELD = "CARD_55FIELD";
	public static final String CARD_BALANCE = "CARD_BALANCE";
	public static final String CARD_TRACK2 = "CARD_TRACK2";
	public static final String CARD_TRACK2LEN = "CARD_TRACK2LEN";
	public static final String CARD_MASKEDPAN = "CARD_MASKEDPAN";
	public static final String CARD_EXPIRYDATE = "CARD_EXPIRYDATE";
}
