/*
 * Drives SMC5220_Control the way an app would, against ReaderStandIn under Robolectric, and prints
 * what each call writes and what each broadcast carries. connect builds the app's gatt callback,
 * and open adds the reader to that gatt and starts service discovery; the other test classes reuse
 * both. run registers its receiver before anything is sent, so no broadcast is missed. It then
 * issues each command and has the reader notify a version, two card records and a battery reading.
 */
package com.garbenex.lib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HexFormat;

import reader.ReaderStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays an app's part against the reader stand-in (stubs/):
 * mvn -B -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample
{
	/**
	 * The app's own action: ReadDataFromDevice sends record data under it, so a receiver must
	 * filter on it.
	 */
	static final String ACTION = "com.garbenex.example.NFC_DATA";
	/**
	 * Fixed device address; notificationsBecomeBroadcasts expects it back as EXTRA_ADDRESS.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";
	// An NDEF message, padded to a card-out record's 48 bytes: "application/x" with security code
	// "1234", then the URI https://example.com
	static final String NDEF_MIME_URI = "0324920d04" + HexFormat.of().formatHex("application/x1234".getBytes())
			+ "51010c5504" + HexFormat.of().formatHex("example.com".getBytes()) + "fe000000000000000000";

	// An app's gatt callback: discovery goes to GattServices, each notification to ReadDataFromDevice.
	static BluetoothGatt connect(final Context context)
	{
		// getRemoteDevice gives a device for a known address with no scan first.
		BluetoothManager manager = context.getSystemService(BluetoothManager.class);
		return manager.getAdapter().getRemoteDevice(ADDRESS).connectGatt(context, false, new BluetoothGattCallback()
		{
			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status)
			{
				// Calling GattServices again re-arms the once-per-connection version broadcast
				// (versionIsBroadcastOncePerConnection). On a gatt that never got here, commands
				// write nothing and GattServices returns false.
				SMC5220_Control.GattServices(gatt);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
			{
				// Every notification, from Packet or Control, comes through here. The library
				// joins Packet parts into records and turns everything into broadcasts under
				// ACTION or its own actions.
				SMC5220_Control.ReadDataFromDevice(context, ACTION, characteristic, gatt);
			}
		});
	}

	// Connects to the reader and discovers its service, as an app does once it is in range.
	static BluetoothGatt open(Context context, ReaderStandIn reader)
	{
		BluetoothGatt gatt = connect(context);
		// attach has to come first: it is what gives the shadow gatt a service to discover and
		// lets Packet and Control notify.
		reader.attach(gatt);
		// Tests write to the gatt as soon as open returns, without idling the looper, and those
		// writes land on the reader's characteristics.
		SMC5220_Control.gattDiscoverServices(gatt, new Handler(Looper.getMainLooper()));
		return gatt;
	}

	private static void printWritten(String call, BluetoothGatt gatt)
	{
		// getLatestWrittenBytes holds only the last write to any characteristic, so each command
		// is printed right after it is made.
		System.out.println(call + " wrote " + SMC5220_Control.byteArrayToHexString(shadowOf(gatt).getLatestWrittenBytes()));
	}

	@Test
	public void run()
	{
		Context context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(ACTION);
		// Version, battery and alerts come under the library's own actions, not ACTION; the
		// receiver allows for this by checking EXTRA_DATA for null.
		filter.addAction(SMC5220_Control.ACTION_BLE_VERSION);
		filter.addAction(SMC5220_Control.ACTION_BATTERY);
		filter.addAction(SMC5220_Control.ACTION_LOW_BATTERY);
		filter.addAction(SMC5220_Control.ACTION_NFC_DISCONNECT);
		// Newer Android versions require a context-registered receiver to state whether it is
		// exported.
		context.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
				String data = intent.getStringExtra(SMC5220_Control.EXTRA_DATA);
				if (data != null)
				{
					HelperClass record = new HelperClass(data);
					System.out.println("  kind " + record.getSelect() + ", uid " + record.getUID() + ", card " + record.getType()
							+ ", in " + record.getIsIn() + ", lock " + record.getLock() + ", MIME " + record.getTagMIME()
							+ ", security code " + record.getTagSecurityCode() + ", URI " + record.getTagURI());
				}
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		ReaderStandIn reader = new ReaderStandIn();
		System.out.println("scan record matches ServiceString: "
				+ SMC5220_Control.ScanDeviceService(ReaderStandIn.scanRecord()).equals(SMC5220_Control.ServiceString));
		BluetoothGatt gatt = open(context, reader);

		SMC5220_Control.getDeviceInfo(gatt);
		printWritten("getDeviceInfo", gatt);
		// Channel 1 and 500 travel as 01 and 01f4 (see readerCommandWritesFrameToPacket).
		SMC5220_Control.setChannel(gatt, 1, 500);
		printWritten("setChannel(1, 500)", gatt);
		SMC5220_Control.startReadUID(gatt);
		printWritten("startReadUID", gatt);
		SMC5220_Control.getBattery(gatt);
		printWritten("getBattery", gatt);
		// Green at full and the last three values at 10; the name nfcTagDetected gives mode byte
		// 04.
		SMC5220_Control.setLED(gatt, "nfcTagDetected", 0, 255, 0, 10, 10, 10);
		printWritten("setLED", gatt);

		// Version and battery go out as single raw notifications through send. The card records go
		// through sendRecord, which frames them and cuts them into 20-byte parts: the 59-byte
		// card-out record becomes a 62-byte frame in four parts.
		HexFormat hex = HexFormat.of();
		// version "10"
		reader.send(gatt, SMC5220_Control.uuid_jble_PacketService, hex.parseHex("0e0a3130"));
		// card in: uid, card type 14 (Ntag), in
		reader.sendRecord(gatt, hex.parseHex("8404a1b2c3d4e580140100"));
		// card out, locked Ntag, carrying the NDEF message
		reader.sendRecord(gatt, hex.parseHex("8304a1b2c3d4e580940000" + NDEF_MIME_URI));
		// battery reading 0x0400
		reader.send(gatt, SMC5220_Control.uuid_jble_ControlService, hex.parseHex("02000400"));
		// Broadcasts to a registered receiver are delivered from the main looper, so without this
		// idle the receiver would print nothing.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
