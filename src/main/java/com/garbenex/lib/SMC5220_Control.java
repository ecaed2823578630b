/*
 * Builds command packets for an NFC reader on Bluetooth LE, writes them to characteristics of one
 * GATT service, and turns the service's notifications into broadcast intents. Each command method
 * builds a byte array and passes it to sendPacket, which finds uuid_jble_Service and the target
 * characteristic and writes it. ReadDataFromDevice routes incoming values by characteristic UUID:
 * the packet characteristic carries the firmware version and NFC data, which may be split over
 * several packets and is assembled per device address. The control characteristic carries battery
 * readings, an idle notice and a low-battery notice. All state is static and shared by every
 * connection, so GattServices resets it and enables notifications once services are discovered,
 * before any data is read.
 */
package com.garbenex.lib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SMC5220_Control {
	
	//for debug mode
	public static boolean TAG = false;
	private static String logTag = "SMC5220";
	/////---------------
	
	//info about SMC5220 device

	public static final UUID uuid_jble_Service = UUID.fromString("e3c04b63-8e48-460a-8148-f087a1212c07");

	//JBLE_SERVICE
	public static final UUID uuid_jble_ControlService	= UUID.fromString("2d86686a-53dc-25b3-0c4a-f0e10c8dee20");
	public static final UUID uuid_jble_ControlNotification	= UUID.fromString("9df2c341-c133-4a0f-9acb-99aa648c13ee");
	/**
	 * This, uuid_jble_ControlService and uuid_jble_PacketService are looked up as characteristics
	 * inside uuid_jble_Service by sendPacket; GattServices enables notifications on the control
	 * and packet ones.
	 */
	public static final UUID uuid_jble_LedService	= UUID.fromString("5a87b4ef-3bfa-76a8-e642-92933c31434f");
	public static final UUID uuid_jble_AdcService	= UUID.fromString("15005991-b131-3396-014c-664c9867b917");
	public static final UUID uuid_jble_PacketService	= UUID.fromString("772ae377-b3d2-4f8e-4042-5481d1e0098c");

		
	/**
	 * Holds the bytes of uuid_jble_Service in reverse order as lowercase hex, the form
	 * ScanDeviceService returns. Advertising data lists 128-bit UUIDs least significant byte
	 * first.
	 */
	public static final String ServiceString="072c21a187f048810a46488e634bc0e3";
	
	
	/////////////////////See ReadDataFromDevice
	public final static String EXTRA_DATA = "com.BitToys.Ble.EXTRA_DATA";
	public final static String EXTRA_UID = "com.BitToys.Ble.EXTRA_UID";
	public final static String EXTRA_NAME = "com.BitToys.Ble.EXTRA_NAME";
	public final static String EXTRA_ADDRESS = "com.BitToys.Ble.EXTRA_ADDRESS";
	public final static String EXTRA_BATTERY = "com.BitToys.Ble.EXTRA_BATTERY";
	public final static String EXTRA_RESULT = "com.BitToys.Ble.EXTRA_RESULT";
	public final static String EXTRA_BLE_VERSION = "com.BitToys.Ble.EXTRA_BLE_VERSION";
	public final static String EXTRA_PROJECT = "com.BitToys.Ble.EXTRA_PROJECT";
	/**
	 * The ACTION_* values are the intent actions ReadDataFromDevice broadcasts itself; NFC data is
	 * sent under the action string passed in by the caller instead.
	 */
	public final static String ACTION_BATTERY = "com.BitToys.bluetooth.le.EXTRA_BATTERY";
	public final static String ACTION_BLE_VERSION = "com.BitToys.bluetooth.le.EXTRA_BLE_VERSION";
	public final static String ACTION_LOW_BATTERY = "com.BitToys.bluetooth.le.LOW_BATTERY";
	public final static String ACTION_NFC_DISCONNECT = "com.BitToys.bluetooth.le.NFC_DISCONNECT";
	
	//low battery
	private static boolean lowBatterySent = false;
	//BLE version already broadcast
	private static boolean versionSent = false;
	//no use device, 5 minutes
	private static boolean disconnectSent = false;
	
	
	public static void getDeviceInfo ( BluetoothGatt mBluetoothGatt )
	{
		// Fixed frames in this class are 7 bytes: 0x02, a command byte, three zero bytes, a check
		// byte, and 0x03. The check byte equals the command, because it is the XOR of the four
		// middle bytes, as buildFramedPacket computes it. Here the command and the check are both
		// 0.
		byte [] hexbyte = new  byte [7];
		hexbyte[0] = 0x02;
		hexbyte[6] = 0x03;

		sendPacket (mBluetoothGatt, uuid_jble_PacketService, hexbyte);
		
		if (TAG) {
			Log.d (SMC5220_Control.logTag,"getDeviceInfo");
        }
	}

	
	
	
	public static void setChannel ( BluetoothGatt mBluetoothGatt, int ChannelNO, int DelayTime) 
	{

		// DelayTime is written as four hex digits, for example 300 gives "12c" and then "012c",
		// and 0 gives "0000". Values above 0xFFFF keep all their digits, so the data gets longer.
		String DelayTimeString = Integer.toHexString(DelayTime);
		
		if (DelayTimeString.length()==1)
			DelayTimeString = "000"+DelayTimeString;
		else if (DelayTimeString.length()==2)
			DelayTimeString = "00"+DelayTimeString;
		else if (DelayTimeString.length()==3)
			DelayTimeString = "0"+DelayTimeString;
		
		// ChannelNO is appended in decimal, so a single digit 0-9 yields the byte 0N. For example,
		// channel 5 with delay 300 gives "0105012c", the checksum 01^05^01^2c = 0x29, and the
		// frame 02 01 05 01 2c 29 03.
		byte [] hexbyte = buildFramedPacket("010"+ChannelNO+DelayTimeString);

		
		sendPacket (mBluetoothGatt, uuid_jble_PacketService, hexbyte);
		if (TAG) {
			Log.d (SMC5220_Control.logTag,"setChannel");
        }
	}

	public static void startReadData(BluetoothGatt mBluetoothGatt){

		byte [] hexbyte = new  byte [7];
		hexbyte[0] = 0x02;
		// The command byte 0x02 is repeated at index 5 as the check byte. startReadUID, stopReader
		// and checkreturn follow the same pattern with 0x03, 0x04 and 0x06.
		hexbyte[1] = 0x02;
		hexbyte[5] = 0x02;
		hexbyte[6] = 0x03;
		
		sendPacket (mBluetoothGatt, uuid_jble_PacketService, hexbyte);
		if (TAG) {
			Log.d (SMC5220_Control.logTag,"startReadData");
        }
		
	}
		
	public static void startReadUID(BluetoothGatt mBluetoothGatt){

		byte [] hexbyte = new  byte [7];
		hexbyte[0] = 0x02;
		hexbyte[1] = 0x03;
		hexbyte[5] = 0x03;
		hexbyte[6] = 0x03;

		sendPacket (mBluetoothGatt, uuid_jble_PacketService, hexbyte);
		if (TAG) {
			Log.d (SMC5220_Control.logTag,"startReadUID");
        }
	}
	
	
	public static void stopReader(BluetoothGatt mBluetoothGatt){

		byte [] hexbyte = new  byte [7];
		hexbyte[0] = 0x02;
		hexbyte[1] = 0x04;
		hexbyte[5] = 0x04;
		hexbyte[6] = 0x03;

		sendPacket (mBluetoothGatt, uuid_jble_PacketService, hexbyte);
		if (TAG) {
			Log.d (SMC5220_Control.logTag,"stopReader");
        }
	}
	
    public static void getBattery (BluetoothGatt mBluetoothGatt)
    {
        // This two-byte request is sent unframed to the control characteristic. A 4-byte
        // notification starting with 0x02 on that characteristic is handled as a battery reading
        // in ReadDataFromDevice.
        byte[] request = new byte[2];
        request [0] = 0x02;
        request [1] = 0x02;

        sendPacket (mBluetoothGatt, uuid_jble_ControlService, request);
		if (TAG) {
			Log.d (SMC5220_Control.logTag,"getBattery");
        }
    }
	
	public static void setLED (BluetoothGatt gatt , String LED_MODE, int RValue, int GValue, int BValue, int Rstep, int Gstep, int Bstep ) 
	{

		// Colors are capped at 255 and steps at 100 from above only, so values in range fit one
		// byte each as two hex digits from toPaddedHex.
		if (RValue>255)
			RValue = 255;
		if (GValue>255)
			GValue = 255;
		if (BValue>255)
			BValue = 255;
		if (Rstep>100)
			Rstep = 100;
		if (Gstep>100)
			Gstep = 100;
		if (Bstep>100)
			Bstep = 100;

		String RValue_string = toPaddedHex(RValue);
		String GValue_string = toPaddedHex(GValue);
		String BValue_string = toPaddedHex(BValue);
		String Rstep_string = toPaddedHex(Rstep);
		String Gstep_string = toPaddedHex(Gstep);
		String Bstep_string = toPaddedHex(Bstep);

		// Names or "1" to "4" map to the mode bytes 01 to 04. Any other string is passed through
		// unchanged and must already be two hex digits.
		if ((LED_MODE.equals("notConnected"))||LED_MODE.equals("1"))
			LED_MODE = "01";
		else if ((LED_MODE.equals("connected"))||LED_MODE.equals("2"))
			LED_MODE = "02";
		else if ((LED_MODE.equals("lowBattery"))||LED_MODE.equals("3"))
			LED_MODE = "03";
		else if ((LED_MODE.equals("nfcTagDetected"))||LED_MODE.equals("4"))
			LED_MODE = "04";

		// Worked example: mode "connected" with R=255, G=0, B=16 and all steps 10 gives
		// "02ff00100a0a0a". The XOR checksum runs fd, fd, ed, e7, ed, e7, so the packet is 02 ff
		// 00 10 0a 0a 0a e7, with no 0x02/0x03 framing.
		byte [] hexbyte = buildChecksumPacket(LED_MODE+RValue_string+GValue_string+BValue_string+Rstep_string+Gstep_string+Bstep_string);
		
        sendPacket (gatt, uuid_jble_LedService, hexbyte);
		if (TAG) {
			Log.d (SMC5220_Control.logTag,"setLED");
        }
	}
	
	private static String toPaddedHex ( int value )
	{
		String hex = Integer.toHexString(value);
		// Only a one-digit result is padded, for example 10 gives "a" and then "0a". Inputs from 0
		// to 255 therefore always give exactly two digits.
		if (hex.length()==1)
        {
        	return "0"+hex;
        }

		return hex;
	}
	
	
	public static void checkreturn ( BluetoothGatt mBluetoothGatt )
	{
		byte [] hexbyte = new  byte [7];
		hexbyte[0] = 0x02;
		hexbyte[1] = 0x06;
		hexbyte[5] = 0x06;
		hexbyte[6] = 0x03;

		sendPacket (mBluetoothGatt, uuid_jble_PacketService, hexbyte);
	}	
	
	///----------------------------------send command 
	
	private static boolean sendPacket (BluetoothGatt mBluetoothGatt, UUID characteristicUuid, byte[] packet )
	{
        // Returns false without writing when the gatt, the service or the characteristic is
        // absent. True means only that the value was set and writeCharacteristic was called; that
        // call's own boolean result is not passed on.
        if(mBluetoothGatt == null) return false;

        BluetoothGattService RxService = mBluetoothGatt.getService(SMC5220_Control.uuid_jble_Service);
        if(RxService == null) {
            return false;
        }

        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(characteristicUuid);
        if(RxChar == null) {
            return false;
        }
        
        // The characteristic's stored value is what writeCharacteristic sends, so setValue has to
        // come first.
        RxChar.setValue(packet);
        mBluetoothGatt.writeCharacteristic(RxChar);        
		
		return true;
	}
	
	//data bytes followed by their XOR checksum
	private static byte[] buildChecksumPacket ( String data )
	{
		byte [] packet = hexStringToBytes(data);
		
		byte [] sen_packet = new byte [packet.length+1];
		
		// The checksum is the XOR of every data byte. For an empty string the result is a single 0
		// byte.
		byte checksum = 0; 
		for ( int i = 0; i < packet.length; i++ )
		{
			checksum = (byte) (checksum ^ packet[i]);
			sen_packet[i] = packet[i];
		}
		
		sen_packet[packet.length] = checksum;
		
		return sen_packet; 
	}

	//0x02, data bytes, XOR checksum, 0x03
	private static byte[] buildFramedPacket ( String data )
	{
		byte [] packet = hexStringToBytes(data);
		
		// The data occupies indexes 1 to n, with 0x02 before it and the checksum and 0x03 after
		// it.
		byte [] sen_packet = new byte [packet.length+3];
		
		for ( int i = 0; i < packet.length; i++ )
		{
			sen_packet[i+1] = packet[i];
		}
		
		byte checksum = 0; 
		for ( int i = 0; i < packet.length; i++ )
		{
			checksum = (byte) (checksum ^ packet[i]);
		}
		
		sen_packet[0] = 0x02;
		sen_packet[packet.length+1] = checksum;
		sen_packet[packet.length+2] = 0x03;
		return sen_packet; 
	}
	
////////////////////////////////////////////////////////////
	private static String nfcData ="";			///NFC Data
	/**
	 * 9999 means no multi-packet NFC record is in progress. A start packet whose second byte is
	 * 0x83 sets it to 0, and completion, reset or error sets it back to 9999.
	 */
	private static int nfcDataCount = 9999;			//NFC data count 
	/**
	 * Maps each device address to the hex of the NFC record collected so far. This lets parts from
	 * different devices be kept apart, although the other fields stay shared.
	 */
	private static Map<String,String> nfcDataMap = new HashMap<String,String>();	//store data per device address
	
	public static void ReadDataFromDevice ( Context mContext ,  String action , BluetoothGattCharacteristic characteristic , BluetoothGatt gatt)
	{
		
		byte[] packet = characteristic.getValue();
		if (packet!=null)
		{
			if( characteristic.getUuid().toString().equals(SMC5220_Control.uuid_jble_PacketService.toString()))
	        {
	        		
        			String hexString = byteArrayToHexString(packet);
					// A version packet is 4 bytes starting 0e 0a, and its last two bytes are
					// decoded as characters. For example, 0e 0a 31 32 gives hex "0e0a3132", then
					// substring(4) gives "3132", and decode gives "12". It is broadcast once until
					// GattServices clears versionSent; repeats are dropped.
					if (packet.length == 4 && packet[0] == 0x0e && packet[1] == (byte) 0x0a)
					{
						if (versionSent == false)
						{
							versionSent = true;
							Intent intent = new Intent(ACTION_BLE_VERSION);
							intent.putExtra(EXTRA_NAME,gatt.getDevice().getName());
							intent.putExtra(EXTRA_ADDRESS,gatt.getDevice().getAddress());
							intent.putExtra(EXTRA_BLE_VERSION,decode(hexString.substring(4)));
							mContext.sendBroadcast(intent);
							if (TAG) {
								Log.d (SMC5220_Control.logTag,"Connected Ble Version "+ decode(hexString.substring(4)));
				            }
						}
						return;
					}
					final Intent intent = new Intent(action);
					// A complete record in one packet is 14 bytes framed by 0x02 and 0x03, and it
					// is accepted only while no multi-packet record is open. From its 28 hex
					// characters, substring(2, 24) drops the start byte, checksum and end byte,
					// leaving 11 bytes.
					if (packet[0] == 0x02 && packet[packet.length-1] == 0x03 && packet.length == 14 && nfcDataCount == 9999)
					{
						intent.putExtra(EXTRA_NAME,gatt.getDevice().getName());
						intent.putExtra(EXTRA_ADDRESS,gatt.getDevice().getAddress());
						intent.putExtra(EXTRA_DATA,hexString.substring(2, hexString.length()-4));
						mContext.sendBroadcast(intent);
						nfcData = "";
						nfcDataCount = 9999;
						// Any NFC data clears disconnectSent and lowBatterySent, so the idle and
						// low-battery notices can be broadcast again later.
						disconnectSent = false;
						lowBatterySent = false;
						if (TAG) {
							Log.d (SMC5220_Control.logTag,"Get NFC Data");
			            }
						return;
					}
					else if (packet[1] == (byte) 0x83 && nfcDataCount == 9999)
					{	
						//first part of a multi-packet NFC record
						nfcDataCount = 0;
						// nfcData is normally empty here, because every path resets it, so the map
						// entry becomes just this packet's hex.
						nfcData = nfcData + hexString;
						nfcDataMap.put(gatt.getDevice().getAddress(), nfcData);
					}
					else 
					{
						//append following parts until the full record is collected
						String collected = nfcDataMap.get(gatt.getDevice().getAddress());
						// Parts arriving before a 0x83 start packet are dropped because collected is null.
						if (collected != null)
						{
							collected = collected+hexString;
							nfcDataMap.put(gatt.getDevice().getAddress(), collected);
						}
						if (nfcDataMap.containsKey(gatt.getDevice().getAddress()))
						{
							String record = nfcDataMap.get(gatt.getDevice().getAddress());
							try {
								// A full multi-packet record is 124 hex characters, or 62 bytes.
								// The broadcast drops the first byte and the last two, leaving 118
								// characters.
								if (record.length()==124)
								{
				
									intent.putExtra(EXTRA_NAME,gatt.getDevice().getName());
									intent.putExtra(EXTRA_ADDRESS,gatt.getDevice().getAddress());
									intent.putExtra(EXTRA_DATA,record.substring(2, record.length()-4));
									mContext.sendBroadcast(intent);
									nfcDataMap.remove(gatt.getDevice().getAddress());
									if (TAG) {
										Log.d (SMC5220_Control.logTag,"Get NFC all Data");
						            }
								}
								nfcData = "";
								// This runs after every continuation packet, complete or not, so
								// nfcDataCount returns to 9999. A later packet whose second byte
								// is 0x83 then replaces the stored partial record with a new
								// start.
								nfcDataCount = 9999;
								disconnectSent = false;
								lowBatterySent = false;
							} catch(Exception ex) {
								nfcData = "";
								nfcDataCount = 9999;
								nfcDataMap.remove(gatt.getDevice().getAddress());
								ex.printStackTrace();
							}
						}
						
					}
	        		
	        }
	        else if( characteristic.getUuid().toString().equals(SMC5220_Control.uuid_jble_ControlService.toString()))
	        {
        			//data length 4
        			if (packet.length==4 && packet[0]==0x02)
					{
						// Bytes 1 and 2 are swapped to form a big-endian value. For example,
						// packet 02 00 04 xx gives adc "0400", which is 1024, and get_battery
						// turns that into 3.75.
						Intent intent = new Intent(ACTION_BATTERY);
					    byte[] adc = new byte [2];
					    adc[0] = packet[2];
					    adc[1] = packet[1];
						String adc_data = bytesToHexUpper(adc);
						intent.putExtra(EXTRA_NAME,gatt.getDevice().getName());
						intent.putExtra(EXTRA_ADDRESS,gatt.getDevice().getAddress());
						intent.putExtra(EXTRA_BATTERY,get_battery(adc_data));
						mContext.sendBroadcast(intent);
						if (TAG) {
							Log.d (SMC5220_Control.logTag,"Battery = "+ get_battery(adc_data));
			            }
						// A fresh battery reading re-arms both the idle notice and the low-battery
						// notice.
						disconnectSent = false;
						lowBatterySent = false;
					}
        			else if (packet.length == 3 && packet[0] == 0x03 && disconnectSent == false)
					{
						// The idle notice is sent once until a battery reading, NFC data or
						// GattServices clears the flag.
						disconnectSent = true;
						Intent intent = new Intent(ACTION_NFC_DISCONNECT);
						intent.putExtra(EXTRA_NAME,gatt.getDevice().getName());
						intent.putExtra(EXTRA_ADDRESS,gatt.getDevice().getAddress());
						mContext.sendBroadcast(intent);
						if (TAG) {
							Log.d (SMC5220_Control.logTag,"5 minutes no use device, close all");
			            }
					}
        			else if (packet.length == 4 && packet[0] == 0x04 && lowBatterySent == false)
					{
						// The low-battery notice uses the same byte layout as the battery reading
						// and is likewise sent only once per re-arm.
						lowBatterySent = true;
						Intent intent = new Intent(ACTION_LOW_BATTERY);
						byte[] adc = new byte [2];
						adc[0] = packet[2];
						adc[1] = packet[1];
						String adc_data = bytesToHexUpper(adc);
						intent.putExtra(EXTRA_NAME,gatt.getDevice().getName());
						intent.putExtra(EXTRA_ADDRESS,gatt.getDevice().getAddress());
						intent.putExtra(EXTRA_BATTERY,get_battery(adc_data));
						mContext.sendBroadcast(intent);
						if (TAG) {
							Log.d (SMC5220_Control.logTag,"low battery "+ get_battery(adc_data));
			            }
					}
	        }
		}
	}
	
	
	//converts the ADC hex reading to a voltage rounded to two decimals
	private static float get_battery ( String adc )
	{
			
		float voltage = 0;

		try
		{
			// 0.001220703125 is 5/4096, so the reading is scaled by 5/4096 and then tripled. For
			// example, 1024 gives 1.25 × 3 = 3.75.
			voltage = (float) (Integer.parseInt(adc,16) * 0.001220703125 * 3);
			
		    // The format uses a '.' decimal point, which parseFloat reads in any locale.
		    NumberFormat nf = NumberFormat.getInstance(Locale.US);
		    nf.setMaximumFractionDigits(2);

		    String rounded = nf.format(voltage);
		    // If parsing fails after the multiplication, the unrounded value already in voltage is
		    // returned. A non-hex adc returns 0.
		    voltage = Float.parseFloat(rounded);
		}
		catch(Exception ex)
		{
			
		}

		return voltage;
	}
	
	   
	/////////////////////////////////////////
	public static boolean GattServices ( BluetoothGatt mBluetoothGatt)
	{
		//reset global data
		nfcData ="";			///NFC Data
		// These resets are needed on each new connection because the flags and the partial record
		// are static and would otherwise carry over from the last device.
		nfcDataCount = 9999;			//NFC data count
		versionSent = false;

		disconnectSent = false;
		lowBatterySent = false;
		
        if(mBluetoothGatt == null) return false;

        mBluetoothGatt.getServices();
        
        //check service is correct
        BluetoothGattService RxService = mBluetoothGatt.getService(SMC5220_Control.uuid_jble_Service);
        // Returns false when discovery has not produced uuid_jble_Service, so a caller can tell
        // that notifications were not set up.
        if(RxService == null) {
	        return false;
        }
        else
        {
            //set notification need ---------------- start

            BluetoothGattCharacteristic characteristic = RxService.getCharacteristic(SMC5220_Control.uuid_jble_ControlService);            
            mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            
            characteristic = RxService.getCharacteristic(SMC5220_Control.uuid_jble_PacketService);            
            mBluetoothGatt.setCharacteristicNotification(characteristic, true);

			if (TAG) {
				Log.d (SMC5220_Control.logTag,"GattServices set Notification");
            }
        }

        return true;
	}	
	
	// refresh gatt device cache 
			public static boolean refreshDeviceCache( BluetoothGatt gatt ) 
			{
			    try 
			    {
			        // Calls the hidden BluetoothGatt.refresh through reflection. If the method is
			        // absent or invoking it throws, the result is false; getMethod throws rather
			        // than returning null.
			        Method refreshMethod = gatt.getClass().getMethod("refresh");
			        if (refreshMethod != null) 
			        {
			            return ((Boolean) refreshMethod.invoke(gatt)).booleanValue();
			        }
			    } catch (Exception ex) 
			    {
			    }
			    return false;
			}	
			
		private static BluetoothGatt connectedGatt;
		
		private static Runnable timeoutRunnable = new Runnable() 
		{
	        @Override
	        public void run() 
	        {
		    	try
		    	{
		    		// Sleeps for two seconds on whatever thread runs it.
		    		Thread.sleep(2000);
		    	}
		    	catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
	    };
	///////////////////////////	
		
		public static void gattDiscoverServices ( BluetoothGatt gatt, final Handler handler )
		{
			// discoverServices returns before discovery completes. GattServices needs the
			// discovered services to find uuid_jble_Service, so it belongs after discovery
			// finishes.
			connectedGatt = gatt;
			gatt.discoverServices();
		}
	
	
        //////////////////////////////////////////////////	//get UUID
    	
    	public static final String decode ( String str )  //decodeHex
    	{

    		// Each pair of lowercase hex digits becomes one byte, high digit first, and the bytes
    		// become a String in the platform default charset. Uppercase digits are not found in
    		// hexDigits, and an odd length throws on the last pair.
    		ByteArrayOutputStream baos = new ByteArrayOutputStream(str.length()/2);

    		for( int i=0; i<str.length(); i+=2 ){

    			baos.write(hexDigits.indexOf(str.charAt(i))<<4 | hexDigits.indexOf(str.charAt(i+1)));
    		}

    		return new String(baos.toByteArray());
    	}	
    	
    	//returns the 16 bytes after the first 0x07 in the scan record as lowercase hex
    	public static String ScanDeviceService ( byte[] scanRecord )
    	{
	        byte [] innerBytes = new byte [16];

            try
            {
                int offset = 0;

                // Stops at the first byte equal to 0x07 anywhere in the record. Without one, offset
                // reaches the array length and the copy throws.
                for(int i = 0; i<scanRecord.length;i++)
                {
                	if (scanRecord[i]!=0x07)
                		offset++;
                	if (scanRecord[i]==0x07)
                	{
                		offset++;
                		break;
                	}

                }
                // offset ends one past the first 0x07. For example, a record 02 01 06 11 07 …
                // copies from index 5. In advertising data, 0x07 is the AD type for a complete
                // list of 128-bit service UUIDs.
                System.arraycopy(scanRecord, offset, innerBytes, 0, 16);
            }
            catch(Exception ex)
            {
            	// The literal text "null" is returned when no 16 bytes can be copied, so callers
            	// compare against that string rather than null.
            	return "null";
            }
            
    		return new String(encodeHex(innerBytes));
    	}	
		
		private static char[] hexDigitChars = "0123456789abcdef"	.toCharArray();
		private static String hexDigits = "0123456789abcdef";	//getUUID
		
		private static char[] encodeHex ( byte[] bytes )
		{
	        char[] chars = new char[2 * bytes.length];
	          for (int i = 0; i < bytes.length; ++i) {
	            // The high nibble comes first and the digits are lowercase, matching
	            // ServiceString.
	            chars[2 * i] = hexDigitChars[(bytes[i] & 0xF0) >>> 4];
	            chars[2 * i + 1] = hexDigitChars[bytes[i] & 0x0F];
	          }
	          return chars;
		}
		
	    public static final String byteArrayToHexString(byte[] data)
        {
                StringBuffer buf = new StringBuffer();
                for(int i = 0; i < data.length; i++)
                {
                        // Values below 16 get a leading zero, so every byte is exactly two
                        // characters. The substring offsets in ReadDataFromDevice rely on this.
                        if((data[i]&0xFF)<16)
                                buf.append("0");
                        buf.append(Long.toString(data[i]&0xFF, 16));
                }
                return buf.toString();
        }	
	    
	    //uppercase hex string of the bytes
	    private static String bytesToHexUpper(byte[] data)
	    {
	        if (data == null) {
	            return null;
	        }
	        StringBuffer buf = new StringBuffer();
	        for (int i = 0; i < data.length; i++) {
	            // Masking with 0xF0 before shifting keeps a negative byte's sign bits out of the
	            // high nibble.
	            byte high = (byte) ((data[i] & 0xF0) >> 4);
	            byte low = (byte) (data[i] & 0x0F);
	            buf.append(nibbleToHexChar(high));
	            buf.append(nibbleToHexChar(low));
	        }
	        return buf.toString();
	    }
	    
	    private static char nibbleToHexChar(byte nibble)
	    {
	        byte value = (byte) (nibble & 0x0F);
	        if (value < 10) {
	            return (char) (value + '0');
	        }
	        // Nibbles 10 to 15 become 'A' to 'F', so this output is uppercase, unlike
	        // byteArrayToHexString.
	        return (char) (value + 'A' - 10);
	    }
	    
	    
	    private static final byte[] hexStringToBytes(String hexString) {
	        int i = 0;
	        int pos = 0;
	        // An odd-length string loses its last character. A pair that is not valid hex makes
	        // the method return null.
	        int length = hexString.length() / 2;
	        byte[] d = new byte[length];
	        while (i < length) {
	            String pair = hexString.substring(pos, pos + 2);
	            try
	            {
		            // Parsing as a short accepts "80" to "ff" (128-255), and the cast to byte
		            // wraps them, for example "ff" becomes -1.
		            d[i++] = (byte) Short.parseShort(pair, 16);
		            pos += 2;
	            }
	            catch(NumberFormatException e)
	            {
                    e.printStackTrace();
	                return null;
	            }
	        }
	        return d;
	    }	  
	    
}
