/*
 * Checks how HelperClass reads a record given as hex text. The tests expect the first byte 0x80 to
 * 0x85 to give getSelect 0 to 5, and card records to carry a seven-byte UID followed by a
 * card-type code. Card-out records may also carry an NDEF message after that header. The first
 * test goes the whole way: ReaderStandIn notifies a framed record, SMC5220_Control broadcasts it,
 * and the EXTRA_DATA of the first broadcast is parsed. The other tests build the record strings
 * directly.
 */
package com.garbenex.lib;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HexFormat;
import java.util.List;

import reader.ReaderStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelperClassTest
{
	/**
	 * Seven bytes as 14 lowercase hex digits; getUID is expected to return this same text.
	 */
	private static final String UID = "04a1b2c3d4e580";

	@Test
	public void cardInRecordFromBroadcastIsParsed()
	{
		ReaderStandIn reader = new ReaderStandIn();
		BluetoothGatt gatt = ReaderExample.open(RuntimeEnvironment.getApplication(), reader);
		// A card-in record (84) with type code 15 and in flag 01. The broadcast carries only these
		// bytes, because the library strips the frame and joins the parts.
		reader.sendRecord(gatt, HexFormat.of().parseHex("84" + UID + "150100"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();

		HelperClass record = new HelperClass(sent.get(0).getStringExtra(SMC5220_Control.EXTRA_DATA));
		assertEquals(4, record.getSelect());
		assertEquals(UID, record.getUID());
		assertEquals("Mifare", record.getType());
		assertTrue(record.getIsIn());
	}

	@Test
	public void cardTypeCodesAndLock()
	{
		// Each pair is a type code and its expected card name. Codes starting with 9 name the same
		// card as the code 0x80 lower.
		String[][] codes = {{"10", "4111"}, {"14", "Ntag"}, {"15", "Mifare"}, {"90", "4111"}, {"94", "Ntag"}, {"95", "Mifare"}};
		for (String[] code : codes)
		{
			HelperClass out = new HelperClass("83" + UID + code[0] + "0000");
			assertEquals(code[1], out.getType());
			// Lock is true exactly for the 9x codes, but only in card-out (83) records; the
			// card-in records below report no lock for the same codes.
			assertEquals(code[0].startsWith("9"), out.getLock());
			assertFalse(out.getIsIn());
			assertFalse(out.getIsData());
			HelperClass in = new HelperClass("84" + UID + code[0] + "0100");
			assertEquals(code[1], in.getType());
			assertFalse(in.getLock());
		}
	}

	@Test
	public void ndefMimeSecurityCodeAndUri()
	{
		HelperClass record = new HelperClass("83" + UID + "140000" + ReaderExample.NDEF_MIME_URI);
		assertTrue(record.isTagMIME());
		assertEquals("application/x", record.getTagMIME());
		assertEquals("1234", record.getTagSecurityCode());
		assertEquals("example.com", record.getTagURI());

		// A message holding the text "plain text" counts as data but not as a MIME record.
		HelperClass text = new HelperClass("83" + UID + "140000" + "0311d1010d5402656e" + HexFormat.of().formatHex("plain text".getBytes()));
		assertTrue(text.getIsData());
		assertFalse(text.isTagMIME());

		HelperClass empty = new HelperClass("83" + UID + "140000" + "0300fe");
		assertTrue(empty.getIsData());
		assertFalse(empty.isTagMIME());
	}

	@Test
	public void kindsChannelAndVersion()
	{
		// The byte 12 in hex gives version 12, not 18, and 03 gives channel 3.
		HelperClass channel = new HelperClass("800312" + "0000000000000000");
		assertEquals(0, channel.getSelect());
		assertEquals(3, channel.getChannel());
		assertEquals(12, channel.getVersion());
		// A record made of its kind byte alone still yields that kind.
		assertEquals(1, new HelperClass("8100").getSelect());
		assertEquals(2, new HelperClass("8200").getSelect());
		assertEquals(5, new HelperClass("8500").getSelect());
	}
}
