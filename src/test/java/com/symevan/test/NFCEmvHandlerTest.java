/*
 * Runs a contactless EMV quick transaction through NFCEmvHandler over the simulated BLE reader.
 * The card answers the select and read-record commands it is given. Each test checks the code
 * process returns, the flag and map the transaction listener receives, and the handler's getters.
 */
package com.symevan.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symevan.emv.TransConstants;
import com.symevan.emv.nfc.NFCEmvHandler;
import com.symevan.reader.BleReader;
import com.symevan.reader.StandInReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NFCEmvHandlerTest {
	private static final String TRACK2 = "6222021234567890D25121010000000000";
	private final Map<String, Object> result = new HashMap<String, Object>();
	/**
	 * A one-slot array lets the listener lambda set the flag; null means the listener was never
	 * called.
	 */
	private final Boolean[] success = new Boolean[1];

	private NFCEmvHandler start() {
		NFCEmvHandler emv = NFCEmvHandler.getInstance(Bench.app());
		emv.addTransListener((ok, map) -> {
			success[0] = ok;
			result.putAll(map);
		});
		emv.kernelInit("10000");
		return emv;
	}

	@After
	public void tearDown() {
		NFCEmvHandler.getInstance(Bench.app()).onDestroy();
	}

	@Test
	public void approvedContactlessReadGivesCardFields() {
		BleReader ble = Bench.connect();
		ble.reader.contactless = new StandInReader.Card("3b8f8001")
				.answer("00A404000E325041592E5359532E4444463031",
						"6F288BB1B73F604C877BFDE9BAD06314545EDC85243E77A9FF96F750973103CA60F6A5F4")
				.answer("00A4040007A0000003330101", "6F098407A00000033301019000")
				.answer("00B2010C", "70225711" + TRACK2 + "5F24032512319F5D060000000123459000");
		NFCEmvHandler emv = start();
		assertEquals(TransConstants.TRANS_OK, emv.process());
		assertEquals(Boolean.TRUE, success[0]);
		assertEquals((byte) 0x40, result.get(TransConstants.TRANS_RESULT));
		assertEquals("123.45", result.get(TransConstants.CARD_BALANCE));
		assertEquals(TRACK2, result.get(TransConstants.CARD_TRACK2));
		assertEquals("6222021234567890", result.get(TransConstants.CARD_MASKEDPAN));
		assertEquals("2512", result.get(TransConstants.CARD_EXPIRYDATE));
		assertTrue(((String) result.get(TransConstants.CARD_55FIELD)).contains("9F0206000000010000"));
		assertEquals("6222021234567890", emv.getMaskedPAN());
		assertEquals("2512", emv.getExpiryDate());
		assertEquals(TRACK2, emv.getTrack2());
		assertEquals("251231", emv.getEmvDataByTag(0x5F24));
	}

	@Test
	public void noCardFailsTheTransaction() {
		Bench.connect();
		NFCEmvHandler emv = start();
		assertEquals(TransConstants.TRANS_ERROR, emv.process());
		assertEquals(Boolean.FALSE, success[0]);
		assertTrue(result.isEmpty());
	}
}
