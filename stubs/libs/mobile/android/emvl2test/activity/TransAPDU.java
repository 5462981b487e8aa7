/*
 * Stand-in for the native EMV kernel's callback: how the kernel reaches the card.
 */
package mobile.android.emvl2test.activity;

public interface TransAPDU {
	/**
	 * Sends a C-APDU to the card; the R-APDU with its status word, or null.
	 */
	byte[] onTransmitApdu(byte[] apduCmd);

	String onGetDataPath();
}
