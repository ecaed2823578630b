/*
 * Parses one hex-text status message from a reader into fields, one object per message. The
 * constructor switches on the first two characters: "80" reads channel and version, "81" and "82"
 * only set select, "83" and "84" read a 14-character uid, a card type and an in/out flag, and "83"
 * also parses trailing content. Any other prefix sets select to 5. Fields that a branch does not
 * set keep Java defaults (null, 0, false), which the getters then return. decode turns hex pairs
 * into a String.
 */
package com.garbenex.lib;

import android.util.Log;

import java.io.ByteArrayOutputStream;

public class HelperClass
{
	// Tag
	private boolean isIn;
	private String data;
	private String uid;
	private boolean hasData = false;
	private boolean lock = false;
	private int version;
	private int channel;
	private int select;
	private String cardType;
	private String tagMime;
	private String tagSecurityCode;
	private String tagUri;
	private boolean isMime;
	public static boolean TAG = false;
	private static String logTag = "HelperClass";

	// Constructor
	public HelperClass(String raw)
	{
		String rawTemp = null;

		// Channel
		if (raw.substring(0, 2).equals("80"))
		{
			select = 0;
			// Both numbers are parsed as decimal, not hex; for example "800102" gives channel 1
			// and version 2.
			version = Integer.parseInt(raw.substring(4, 6));
			channel = Integer.parseInt(raw.substring(2, 4));

			if (TAG)
				Log.d(logTag, "channel = " + channel + ", Version = " + version);
		}
		// Send Done
		else if (raw.substring(0, 2).equals("81"))
		{
			select = 1;
		}
		// Get Done
		else if (raw.substring(0, 2).equals("82"))
		{
			select = 2;
		}
		// Card-in
		else if (raw.substring(0, 2).equals("84"))
		{
			select = 4;
			rawTemp = raw.substring(2);
			// uid
			uid = rawTemp.substring(0, 14);
			// card type
			int type = Integer.parseInt(rawTemp.substring(14, 16));
			// Codes above 20 have 80 subtracted, so 90, 94 and 95 map like 10, 14 and 15; any
			// other code leaves cardType null.
			if (type > 20)
			{
				if ((type - 80) == 10)
				{
					cardType = "4111";
				}
				else if ((type - 80) == 14)
				{
					cardType = "Ntag";
				}
				else if ((type - 80) == 15)
				{
					cardType = "Mifare";
				}
			}
			else
			{
				if (type == 10)
				{
					cardType = "4111";
				}
				else if (type == 14)
				{
					cardType = "Ntag";
				}
				else if (type == 15)
				{
					cardType = "Mifare";
				}
			}

			// isIn
			if (rawTemp.substring(16, 18).equals("01"))
			{
				isIn = true;
			}
			else
			{
				isIn = false;
			}

			if (TAG)
				Log.d(logTag, "uid = " + uid + ", type = " + cardType + ", isIn = " + isIn);
		}
		// Card-out
		else if (raw.substring(0, 2).equals("83"))
		{
			select = 3;
			rawTemp = raw.substring(2);
			// uid
			uid = rawTemp.substring(0, 14);
			// card type
			int type = Integer.parseInt(rawTemp.substring(14, 16));
			if (type > 20)
			{
				if ((type - 80) == 10)
				{
					cardType = "4111";
				}
				else if ((type - 80) == 14)
				{
					cardType = "Ntag";
				}
				else if ((type - 80) == 15)
				{
					cardType = "Mifare";
				}
				// Lock is set only on the card-out path, and only for codes above 20.
				lock = true;
			}
			else
			{
				if (type == 10)
				{
					cardType = "4111";
				}
				else if (type == 14)
				{
					cardType = "Ntag";
				}
				else if (type == 15)
				{
					cardType = "Mifare";
				}
			}

			// isIn
			if (rawTemp.substring(16, 18).equals("01"))
			{
				isIn = true;
			}
			else
			{
				isIn = false;
			}
			if (TAG)
				Log.d(logTag, "uid = " + uid + ", type = " + cardType + ", isIn = " + isIn);
			// Content
			if (rawTemp.length() > 20)
			{
				hasData = true;
				data = rawTemp.substring(20);
				// NDEF
				if (data.startsWith("6170706c69636174696f6e2f", 10))
				{
					isMime = true;
					try
					{
						// The byte at characters 2 to 4 counts header bytes, so the header spans
						// headerLength*2 characters from character 4.
						int headerLength = Integer.parseInt(data.substring(2, 4), 16);
						String headerHex = data.substring(4, 4 + headerLength * 2);

						int mimelen = Integer.parseInt(headerHex.substring(2, 4), 16);

						int csCodelen = Integer.parseInt(headerHex.substring(4, 6), 16);

						// After the security code come four characters, then the URI length byte,
						// then four more before the URI; with mimelen 2 and csCodelen 1 the code
						// ends at 12, the length sits at 16 to 18, and the URI starts at 22 and
						// holds uriLen-1 bytes.
						int uriLen = Integer.parseInt(headerHex.substring(6 + 2 * mimelen + 2 * csCodelen + 4, 6 + 2 * mimelen + 2 * csCodelen + 6), 16);

						tagMime = headerHex.substring(6, 6 + 2 * mimelen);
						tagSecurityCode = headerHex.substring(6 + 2 * mimelen, 6 + 2 * mimelen + 2 * csCodelen);
						tagUri = headerHex.substring(6 + 2 * mimelen + 2 * csCodelen + 10).substring(0, (uriLen - 1) * 2);
						tagMime = decode(tagMime);
						tagSecurityCode = decode(tagSecurityCode);
						tagUri = decode(tagUri);
						if (TAG)
							Log.d(logTag, "MIME = " + this.tagMime + "\nSecurity_Code = " + this.tagSecurityCode + "\nURI = " + this.tagUri);
					}
					catch (Exception e)
					{
						// Just NDEF no URI
						return;
					}
				}
				else
					isMime = false;
			}
			else
			{
				hasData = false;
				return;
			}
		}
		// Error
		else
		{
			select = 5;
			return;
		}
	}

	// Methods
	public int getVersion()
	{
		return version;
	}

	public int getChannel()
	{
		return channel;
	}

	public int getSelect()
	{
		return select;
	}

	public int getResult()
	{
		// Always 0; no field backs this value.
		return 0;
	}

	public String getType()
	{
		return cardType;
	}

	public boolean getIsIn()
	{
		return isIn;
	}

	public String getData()
	{
		return data;
	}

	public String getUID()
	{
		return uid;
	}

	public boolean getIsData()
	{
		return hasData;
	}

	public boolean getLock()
	{
		return lock;
	}

	public String getTagMIME()
	{
		return tagMime;
	}

	public String getTagSecurityCode()
	{
		return tagSecurityCode;
	}

	public String getTagURI()
	{
		return tagUri;
	}

	public boolean isTagMIME()
	{
		return isMime;
	}

	private static String hexChars = "0123456789abcdef";

	public static final String decode(String data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length() / 2);
		// Each pair of lowercase hex characters becomes one byte; for example "4a" gives 4<<4|10 =
		// 74, and an odd-length input throws on charAt(i+1).
		for (int i = 0; i < data.length(); i += 2)
			out.write(hexChars.indexOf(data.charAt(i)) << 4 | hexChars.indexOf(data.charAt(i + 1)));
		// The bytes are turned into text with the platform default charset.
		return new String(out.toByteArray());
	}
}
