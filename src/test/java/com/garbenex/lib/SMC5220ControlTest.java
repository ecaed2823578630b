/*
 * Pins down the bytes SMC5220_Control writes for each command and the broadcasts it makes from the
 * reader's notifications. Every test gets a fresh application and a gatt already connected to
 * ReaderStandIn and past discovery. written reads writes back and also checks which characteristic
 * received them; broadcasts collects, by action, all that the application has sent during the
 * test. Packet commands are framed as 02, four data bytes, their XOR and 03. The battery request
 * has no frame, and LED writes end in an XOR but carry no 02 and 03 around them.
 */
package com.garbenex.lib;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import reader.ReaderStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SMC5220ControlTest
{
	private static final HexFormat HEX = HexFormat.of();
	private final Application context = RuntimeEnvironment.getApplication();
	private final ReaderStandIn reader = new ReaderStandIn();
	/**
	 * Replaced before every test by connect.
	 */
	private BluetoothGatt gatt;

	@Before
	public void connect()
	{
		// Runs before each test, so every test starts with a discovered service and notifying
		// Packet and Control characteristics.
		gatt = ReaderExample.open(context, reader);
	}

	// What the library wrote to the characteristic, as hex.
	private String written(UUID characteristic)
	{
		// This is the latest write to any characteristic. assertSame then proves it went through
		// the named characteristic's own value array, so a write to the wrong characteristic fails
		// here.
		byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
		assertSame(bytes, reader.service.getCharacteristic(characteristic).getValue());
		return HEX.formatHex(bytes);
	}

	private List<Intent> broadcasts(String action)
	{
		List<Intent> sent = new ArrayList<>();
		// Robolectric keeps every broadcast sent during the test, in order, so tests can count and
		// index them by action.
		for (Intent intent : shadowOf(context).getBroadcastIntents())
			if (intent.getAction().equals(action))
				sent.add(intent);
		return sent;
	}

	@Test
	public void readerCommandWritesFrameToPacket()
	{
		SMC5220_Control.setChannel(gatt, 1, 500);
		// Data 01 01 01 f4: channel 1, then 500 as 0x01f4. The checksum f5 is 01^01^01^f4,
		// followed by the closing 03.
		assertEquals("02010101f4f503", written(SMC5220_Control.uuid_jble_PacketService));
	}

	@Test
	public void commandFramesEndWithXorChecksum()
	{
		SMC5220_Control.getDeviceInfo(gatt);
		// Only the command byte differs among these, and the other three data bytes are zero, so
		// the checksum equals it: 02 gives 02 02 00 00 00 02 03.
		assertEquals("02000000000003", written(SMC5220_Control.uuid_jble_PacketService));
		SMC5220_Control.startReadData(gatt);
		assertEquals("02020000000203", written(SMC5220_Control.uuid_jble_PacketService));
		SMC5220_Control.startReadUID(gatt);
		assertEquals("02030000000303", written(SMC5220_Control.uuid_jble_PacketService));
		SMC5220_Control.stopReader(gatt);
		assertEquals("02040000000403", written(SMC5220_Control.uuid_jble_PacketService));
		SMC5220_Control.checkreturn(gatt);
		assertEquals("02060000000603", written(SMC5220_Control.uuid_jble_PacketService));
	}

	@Test
	public void nothingIsWrittenWithoutGattOrBeforeDiscovery()
	{
		// A null gatt must be ignored without an exception, and GattServices reports false for it.
		SMC5220_Control.getDeviceInfo(null);
		SMC5220_Control.getBattery(null);
		SMC5220_Control.setLED(null, "1", 0, 0, 0, 0, 0, 0);
		assertFalse(SMC5220_Control.GattServices(null));

		// Connected but never attached or discovered, so the commands must write nothing at all.
		BluetoothGatt undiscovered = ReaderExample.connect(context);
		SMC5220_Control.setChannel(undiscovered, 1, 500);
		SMC5220_Control.getBattery(undiscovered);
		assertNull(shadowOf(undiscovered).getLatestWrittenBytes());
		assertFalse(SMC5220_Control.GattServices(undiscovered));
	}

	@Test
	public void batteryRequestWritesToControl()
	{
		SMC5220_Control.getBattery(gatt);
		// The battery request is two bytes, with no frame or checksum.
		assertEquals("0202", written(SMC5220_Control.uuid_jble_ControlService));
	}

	@Test
	public void ledWritesModeValuesAndChecksum()
	{
		SMC5220_Control.setLED(gatt, "02", 255, 0, 0, 10, 0, 0);
		// Mode 02, the six values as one byte each, then their XOR: 02^ff^0a = f7.
		assertEquals("02ff00000a0000f7", written(SMC5220_Control.uuid_jble_LedService));
	}

	@Test
	public void ledClampsValuesAndNamesModes()
	{
		// 300 is cut to ff and 150 to 64 (100), so the checksum is 03^ff^64 = 98; the name
		// lowBattery maps to mode 03.
		SMC5220_Control.setLED(gatt, "lowBattery", 300, 0, 0, 150, 0, 0);
		assertEquals("03ff0000640000" + "98", written(SMC5220_Control.uuid_jble_LedService));
		String[][] modes = {{"notConnected", "1"}, {"connected", "2"}, {"lowBattery", "3"}, {"nfcTagDetected", "4"}};
		for (int i = 0; i < modes.length; i++)
			for (String mode : modes[i])
			{
				SMC5220_Control.setLED(gatt, mode, 0, 0, 0, 0, 0, 0);
				// A mode's name and its digit must give the same mode byte. With all values zero,
				// the checksum equals that byte.
				assertEquals(mode, "0" + (i + 1) + "000000000000" + "0" + (i + 1), written(SMC5220_Control.uuid_jble_LedService));
			}
	}

	@Test
	public void connectionSetupFindsServiceAndRefreshesCache()
	{
		assertTrue(SMC5220_Control.GattServices(gatt));
		ShadowLog.clear();
		// Under Robolectric this returns false even for a connected gatt, yet the log shows
		// refresh() was called; null also gives false.
		assertFalse(SMC5220_Control.refreshDeviceCache(gatt));
		// The log was cleared just before, so the first BluetoothGatt entry comes from this call.
		assertTrue(ShadowLog.getLogsForTag("BluetoothGatt").get(0).msg.startsWith("refresh()"));
		assertFalse(SMC5220_Control.refreshDeviceCache(null));
	}

	@Test
	public void notificationsBecomeBroadcasts()
	{
		reader.sendRecord(gatt, HEX.parseHex("8404a1b2c3d4e580140100"));
		// An 11-byte record frames to 14 bytes, under one 20-byte part. The broadcast carries the
		// unframed record together with the reader's name and address.
		Intent data = broadcasts(ReaderExample.ACTION).get(0);
		assertEquals("8404a1b2c3d4e580140100", data.getStringExtra(SMC5220_Control.EXTRA_DATA));
		assertEquals(ReaderStandIn.NAME, data.getStringExtra(SMC5220_Control.EXTRA_NAME));
		assertEquals(ReaderExample.ADDRESS, data.getStringExtra(SMC5220_Control.EXTRA_ADDRESS));

		reader.send(gatt, SMC5220_Control.uuid_jble_ControlService, HEX.parseHex("02000400"));
		// The test expects the reading 02 00 04 00 to come out as exactly 3.75.
		assertEquals(3.75f, broadcasts(SMC5220_Control.ACTION_BATTERY).get(0).getFloatExtra(SMC5220_Control.EXTRA_BATTERY, 0), 0);
	}

	@Test
	public void versionIsBroadcastOncePerConnection()
	{
		// Sent twice on one connection, the version "10" (0x31 0x30) is broadcast only once.
		reader.send(gatt, SMC5220_Control.uuid_jble_PacketService, HEX.parseHex("0e0a3130"));
		reader.send(gatt, SMC5220_Control.uuid_jble_PacketService, HEX.parseHex("0e0a3130"));
		assertEquals(1, broadcasts(SMC5220_Control.ACTION_BLE_VERSION).size());
		assertEquals("10", broadcasts(SMC5220_Control.ACTION_BLE_VERSION).get(0).getStringExtra(SMC5220_Control.EXTRA_BLE_VERSION));

		// A new discovery counts as a new connection, so the same version is broadcast again.
		SMC5220_Control.GattServices(gatt);
		reader.send(gatt, SMC5220_Control.uuid_jble_PacketService, HEX.parseHex("0e0a3130"));
		assertEquals(2, broadcasts(SMC5220_Control.ACTION_BLE_VERSION).size());
	}

	@Test
	public void recordInPartsIsAssembledOnceWithRepeatedBlocks()
	{
		// An empty NDEF message followed by zeros: the second and third parts are alike.
		byte[] record = new byte[59];
		// Only the first 14 bytes are set and the rest stay zero, giving the 59-byte card-out
		// length and a 62-byte frame.
		System.arraycopy(HEX.parseHex("8304a1b2c3d4e580140000" + "0300fe"), 0, record, 0, 14);
		byte[] frame = ReaderStandIn.frame(record);
		// None of the three full 20-byte parts may cause a broadcast while the frame is
		// incomplete.
		for (int part = 0; part < 60; part += 20)
		{
			reader.send(gatt, SMC5220_Control.uuid_jble_PacketService, Arrays.copyOfRange(frame, part, part + 20));
			assertTrue(broadcasts(ReaderExample.ACTION).isEmpty());
		}
		// The last two bytes, the checksum and 03, complete the frame. The single broadcast must
		// hold the whole record, so the repeated zero part has to be kept both times.
		reader.send(gatt, SMC5220_Control.uuid_jble_PacketService, Arrays.copyOfRange(frame, 60, 62));
		List<Intent> sent = broadcasts(ReaderExample.ACTION);
		assertEquals(1, sent.size());
		assertEquals(HEX.formatHex(record), sent.get(0).getStringExtra(SMC5220_Control.EXTRA_DATA));
	}

	@Test
	public void alertsAreSentOnceUntilBatteryReading()
	{
		for (int i = 0; i < 2; i++)
		{
			// 04100300 is expected to bring ACTION_LOW_BATTERY and 030000 ACTION_NFC_DISCONNECT;
			// sent twice, each alert must go out only once.
			reader.send(gatt, SMC5220_Control.uuid_jble_ControlService, HEX.parseHex("04100300"));
			reader.send(gatt, SMC5220_Control.uuid_jble_ControlService, HEX.parseHex("030000"));
		}
		assertEquals(1, broadcasts(SMC5220_Control.ACTION_LOW_BATTERY).size());
		assertEquals(1, broadcasts(SMC5220_Control.ACTION_NFC_DISCONNECT).size());

		// A battery reading re-arms both alerts, so the next pair brings a second alert of each
		// kind.
		reader.send(gatt, SMC5220_Control.uuid_jble_ControlService, HEX.parseHex("02000400"));
		reader.send(gatt, SMC5220_Control.uuid_jble_ControlService, HEX.parseHex("04100300"));
		reader.send(gatt, SMC5220_Control.uuid_jble_ControlService, HEX.parseHex("030000"));
		assertEquals(2, broadcasts(SMC5220_Control.ACTION_LOW_BATTERY).size());
		assertEquals(2, broadcasts(SMC5220_Control.ACTION_NFC_DISCONNECT).size());
	}

	@Test
	public void scanRecordOfReaderMatchesServiceString()
	{
		assertEquals(SMC5220_Control.ServiceString, SMC5220_Control.ScanDeviceService(ReaderStandIn.scanRecord()));
		// Cut to 20 bytes, the advertisement ends inside the 16-byte UUID: the flags take 3 bytes
		// and the UUID field runs to byte 21. The method then returns the text "null", not a null
		// reference.
		assertEquals("null", SMC5220_Control.ScanDeviceService(Arrays.copyOf(ReaderStandIn.scanRecord(), 20)));
	}
}
