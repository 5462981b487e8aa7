/*
 * Runs a contactless EMV quick transaction through the native EmvCoreJNI kernel and reports the
 * outcome to registered listeners. kernelInit stores the amount and registers a callback through
 * which the kernel sends card commands. The callback turns the raw bytes into an Apdu_Send via
 * getCapdu and exchanges it over the NFC slot of Settings. process then runs the transaction,
 * gathers tag data and track 2 into a result map, and hands that map to every listener.
 * getInstance hands out one shared handler until onDestroy clears it.
 */
package com.symevan.emv.nfc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.android.citic.lib.utils.ISOUtil;
import com.android.citic.lib.utils.StringUtil;
import com.symevan.Apdu_Send;
import com.symevan.Settings;
import com.symevan.SwipeHandler;
import com.symevan.emv.TransConstants;
import com.symevan.emv.TransListener;
import com.symevan.utils.Base16EnDecoder;
import com.symevan.utils.HCBoolean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.android.emvl2test.activity.EmvCoreJNI;
import mobile.android.emvl2test.activity.TransAPDU;

@SuppressLint("DefaultLocale")
public class NFCEmvHandler extends SwipeHandler {
	private static String TAG = "NFCEmvHandler";
	private static NFCEmvHandler instance = null;

	private Settings _settings;
	private List<TransListener> listeners = new ArrayList<TransListener>();
	private EmvCoreJNI emvCore;
	private String transAmt="0";

	private int transResult = TransConstants.NFC_INIT;

	/**
	 * Double-checked lock: the first caller creates the handler, and later callers get that same
	 * one whatever context they pass.
	 */
	public static NFCEmvHandler getInstance(Context context) {
		if (instance == null) {
			synchronized (NFCEmvHandler.class) {
				if (instance == null)
					instance = new NFCEmvHandler(context);
			}
		}
		return instance;
	}
	
	public String getTransAmt() {
		return transAmt;
	}

	public void setTransAmt(String transAmt) {
		this.transAmt = transAmt;
	}

	public NFCEmvHandler(Context context) {
		super(context);
		_settings = Settings.getInstance(this);
		emvCore = new EmvCoreJNI();
	}

	public void addTransListener(TransListener listener) {
		listeners.add(listener);
	}

	public void removeTransListener(TransListener listener) {
		listeners.remove(listener);
	}

	public int getTransResult() {
		return transResult;
	}

	public void setTransResult(int transResult) {
		this.transResult = transResult;
	}

	public void kernelInit(String transAmount) {
		setTransAmt(transAmount);
		final String path = emvCore.exists();
		emvCore.addTransMethod(new TransAPDU() {
			public byte[] onTransmitApdu(byte[] apduCmd) {
				byte[] x = null;
				String s = _settings.getDataWithAPDU(Settings.SLOT_NFC,
						getCapdu(apduCmd));
				// A null reply from Settings goes back to the kernel as null. Otherwise the first
				// 4 hex characters are dropped and the rest is decoded, so a 12-character reply
				// yields 4 bytes.
				if (s == null) {
					return null;
				}
				else {
					x = new byte[s.substring(4).length() / 2];
					System.arraycopy(Base16EnDecoder.Decode(s.substring(4)), 0,
							x, 0, s.substring(4).length() / 2);
				}
				return x;
			}

			public String onGetDataPath() {
				return path;
			}
		});
		// Pauses 100 ms after registering the callback; an interruption is only printed, not
		// rethrown.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	@SuppressLint("DefaultLocale")
	public int process() {
		// transResult is reset first so a caller polling getTransResult doesn't see the previous
		// outcome while this run is in progress.
		setTransResult(TransConstants.NFC_INIT);
		// The stored amount goes through ISOUtil.zeropad with width 12 before the kernel's
		// parameter init.
		emvCore.EmvQTransParamInit(ISOUtil.zeropad(getTransAmt(), 12));
		// Out buffers the kernel fills: one byte for the outcome code, one for the CVM type and
		// six for the balance.
		byte[] bTransResult = new byte[1];
		byte[] bCVMType = new byte[1];
		byte[] bBalance = new byte[6];
		int resp = emvCore.EmvQTrans(bBalance, bTransResult, bCVMType);

		Map<String, Object> result = new HashMap<String, Object>();
		if (resp == 0) {
			// These tags are read in this order into one string, upper-cased and stored under the
			// 55-field key.
			int tagList[] = { 0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95,
					0x9A, 0x9C, 0x9F02, 0x5F2A, 0x82, 0x9F1A, 0x9F03, 0x9F33,
					0x9F34, 0x9F35, 0x9F1E, 0x84, 0x9F09, 0x9F41, 0x9F63 };
			String str = emvCore.getIcField(tagList);
			str = str.toUpperCase();
			result.put(TransConstants.CARD_55FIELD, str);
			
			setTransResult(bTransResult[0]);
			result.put(TransConstants.TRANS_RESULT, bTransResult[0]);
			result.put(TransConstants.CARD_TYPE, TransConstants.SWIPE_NFC);
			// -128 is the signed byte 0x80. Per the log text, 0x40 is an approval whose balance is
			// formatted by StringUtil.TwoWei, and 0x80 means online processing; both go on to
			// extract track 2.
			if (bTransResult[0] == -128 || bTransResult[0] == 0x40) {
				if (bTransResult[0] == 0x40) {
					Log.d(TAG, "Transaction approval\navailable balance:"
							+ StringUtil.TwoWei(ISOUtil.hexString(bBalance)));
					result.put(TransConstants.CARD_BALANCE, StringUtil.TwoWei(ISOUtil.hexString(bBalance)));
				} else {
					Log.d(TAG, "Please take the card, online consumption.");
				}

				int track2Tags[] = { 0x57 };
				String str57 = emvCore.getIcField(track2Tags);
				// Example: after dropping 4 characters, 1234567890123456D2512101 gives PAN
				// 1234567890123456 and expiry 2512. The > 0 test skips data with no D or with D at
				// the start.
				if (str57 != null && str57.length() > 4) {
					str57 = str57.substring(4); // The first two bytes of Track2 indicate the length of the data
					result.put(TransConstants.CARD_TRACK2LEN, str57.length());
					result.put(TransConstants.CARD_TRACK2, str57);
					if (str57.indexOf("D") > 0){
						String _pan =str57.substring(0,str57.indexOf("D"));
						String _exp = str57.substring(str57.indexOf("D")+1, str57.indexOf("D")+1+4);
						
						result.put(TransConstants.CARD_MASKEDPAN, _pan);
						result.put(TransConstants.CARD_EXPIRYDATE, _exp);
					}
				}
			} else if (bTransResult[0] == 0x00) {
				Log.d(TAG, "The transaction is rejected");
			}
			
			// Any kernel return of 0 is reported to listeners as success, even when the outcome
			// byte is a rejection.
			for (TransListener listener : listeners) {
				listener.onTransCompleted(true, result);
			}
			return TransConstants.TRANS_OK;
		}

		// On failure listeners get the map still empty.
		for (TransListener listener : listeners) {
			listener.onTransCompleted(false, result);
		}
		return TransConstants.TRANS_ERROR;
	}
	
	public String getEmvDataByTag(int tag) {
		return emvCore.EmvGetTLVData(tag);
	}
	
	public String getIcField(int[] tagList) {
		String res = emvCore.getIcField(tagList);
		if (!HCBoolean.isEmpty(res)) {
			return res.toUpperCase();
		} else {
			return null;
		}
	}
	
	/**
	 * Drops the 4 leading characters of tag 57, as process does, and returns what precedes the
	 * first D.
	 */
	public String getMaskedPAN() {
		String track2 = emvCore.getIcField(new int[] {0x57});
		if (!HCBoolean.isEmpty(track2)) {
			int index = track2.indexOf("D");
			return track2.substring(4, index);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the 4 characters after the first D in the unstripped tag 57 string.
	 */
	public String getExpiryDate() {
		String track2 = emvCore.getIcField(new int[] {0x57});
		if (!HCBoolean.isEmpty(track2)) {
			int index2 = track2.indexOf("D") + 1;
			return track2.substring(index2, index2 + 4);
		} else {
			return null;
		}
	}

	public String getTrack2() {
		String track2 = emvCore.getIcField(new int[] {0x57});
		if (!HCBoolean.isEmpty(track2)) {
			return track2.substring(4).toUpperCase();
		} else {
			return null;
		}
	}
	
	/**
	 * Clears only the static reference, so the next getInstance call builds a new handler.
	 */
	public void onDestroy() {
		instance = null;
	}

	/**
	 * Parses a command laid out as 4 header bytes, one Lc byte, Lc data bytes, then Le. Example:
	 * 00 A4 04 00 02 3F 00 00 gives lc 2, data 3F 00 and le 0. When Lc is 0 no data is copied and
	 * le stays 0.
	 */
	public static Apdu_Send getCapdu(byte[] c_apdu) {
		int index = 0;
		byte[] _cmd = new byte[4];
		short lc = 0;
		short le = 0;
		System.arraycopy(c_apdu, index, _cmd, 0, 4);
		index += 4;

		// Lc is an unsigned length byte
		lc = (short) (c_apdu[index] & 0xFF);
		index += 1;

		byte[] datain = null;
		if (lc != 0) {
			datain = new byte[lc];
			System.arraycopy(c_apdu, index, datain, 0, lc);
			index += lc;

			le = c_apdu[index];
		}

		Apdu_Send C_APDU = new Apdu_Send();
		C_APDU.setCommand(_cmd);
		C_APDU.setLC(lc);
		if (datain != null)
			C_APDU.setDataIn(datain);
		C_APDU.setLE(le);
		return C_APDU;
	}

}
