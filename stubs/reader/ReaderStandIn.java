/*
 * Stand-in for the SMC5220 NFC reader, a Bluetooth LE device that is not rebuilt here. It offers the
 * reader's GATT service to Robolectric's ShadowBluetoothGatt and sends the reader's notifications
 * through the gatt's callback. It answers no command by itself: what the library wrote is read back
 * from Robolectric (ShadowBluetoothGatt.getLatestWrittenBytes).
 */
package reader;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.garbenex.lib.SMC5220_Control;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class ReaderStandIn
{
	public static final String NAME = "SMC5220";
	// BLE's default notification payload: a longer frame arrives in parts of this size.
	public static final int PART = 20;

	public final BluetoothGattService service = new BluetoothGattService(SMC5220_Control.uuid_jble_Service, BluetoothGattService.SERVICE_TYPE_PRIMARY);

	public ReaderStandIn()
	{
		for (UUID uuid : new UUID[] {SMC5220_Control.uuid_jble_PacketService, SMC5220_Control.uuid_jble_ControlService, SMC5220_Control.uuid_jble_LedService})
			service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE));
	}

	// The reader comes into range of this gatt: its service can be discovered, Packet and Control notify.
	public void attach(BluetoothGatt gatt)
	{
		ShadowBluetoothDevice device = Shadow.extract(gatt.getDevice());
		device.setName(NAME);
		ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(service.getCharacteristic(SMC5220_Control.uuid_jble_PacketService));
		shadow.allowCharacteristicNotification(service.getCharacteristic(SMC5220_Control.uuid_jble_ControlService));
	}

	// One notification: the characteristic's new value, handed to the gatt's callback.
	public void send(BluetoothGatt gatt, UUID characteristic, byte... value)
	{
		BluetoothGattCharacteristic c = service.getCharacteristic(characteristic);
		c.setValue(value);
		ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		shadow.getGattCallback().onCharacteristicChanged(gatt, c);
	}

	// A record on Packet, framed, in parts of at most PART bytes.
	public void sendRecord(BluetoothGatt gatt, byte... data)
	{
		byte[] frame = frame(data);
		for (int i = 0; i < frame.length; i += PART)
			send(gatt, SMC5220_Control.uuid_jble_PacketService, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + PART)));
	}

	// The reader's frame: 0x02, data, XOR of the data, 0x03.
	public static byte[] frame(byte... data)
	{
		byte[] frame = new byte[data.length + 3];
		frame[0] = 0x02;
		for (int i = 0; i < data.length; i++)
		{
			frame[i + 1] = data[i];
			frame[data.length + 1] ^= data[i];
		}
		frame[data.length + 2] = 0x03;
		return frame;
	}

	// The advertisement: flags, the complete list of 128-bit service UUIDs (type 0x07, least
	// significant byte first) holding the reader's service, and the name.
	public static byte[] scanRecord()
	{
		UUID uuid = SMC5220_Control.uuid_jble_Service;
		return ByteBuffer.allocate(3 + 18 + 2 + NAME.length()).order(ByteOrder.LITTLE_ENDIAN)
				.put(new byte[] {2, 0x01, 0x06, 17, 0x07})
				.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits())
				.put((byte) (NAME.length() + 1)).put((byte) 0x09).put(NAME.getBytes())
				.array();
	}
}
