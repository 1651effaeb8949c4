/*
 * Receives Amazon Device Messaging callbacks, passes the registration id to native notification
 * code, and turns each incoming message into a scheduled push notification. onMessage reads the
 * message, key and badge fields from the intent extras and writes every extra into a JSON object
 * string. It then compares an MD5 checksum against the sender's adm_message_md5 value. The
 * checksum covers all extras except adm_message_md5 and collapse_key, sorted by UTF-8 bytes,
 * joined as key:value pairs, hashed and Base64 encoded. The nested Receiver routes ADM broadcasts
 * to this service class.
 */
package org.nordemex.NmgSystem;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class NmgMarketplaceAmazonNotificationsService extends ADMMessageHandlerBase 
{
	private static final String TAG = "NmgMarketplaceAmazonNotificationsService";
	private static final String CHECKSUM_ALGORITHM = "MD5";
	private static final String CHECKSUM_ENCODING = "UTF-8";

    public NmgMarketplaceAmazonNotificationsService()
    {
        super(NmgMarketplaceAmazonNotificationsService.class.getName());
    }

    @Override
    protected void onRegistered(String newRegistrationId)
    {
        NmgDebug.d(TAG, "Device registered.");
        try
        {
			// If the call fails with UnsatisfiedLinkError, the error is caught and only logged, so
			// the registration id is not passed on.
			NmgNotification.SetDeviceToken(newRegistrationId);
        }
        catch(UnsatisfiedLinkError e)
        {
            NmgDebug.e(TAG, "Device registration came when native lib was not loaded");
        }
    }

    @Override
    protected void onUnregistered(String deregisteredId)
    {
        NmgDebug.d(TAG, "Device unregistered.");
    }

    @Override
    public void onRegistrationError(String newRegistrationError)
    {
        NmgDebug.e(TAG, "Device registration failed. "+newRegistrationError);
    }
    
    @Override
    protected void onMessage(Intent msgIntent)
    {
        NmgDebug.d(TAG, "Device received message.");
        
        try
        {
            StringBuilder sb = new StringBuilder();
    	    Bundle msgPayload = msgIntent.getExtras();
    	    if(null != msgPayload)
    	    {
    	        // Get the standard fields.
    	    	String message = msgPayload.getString("message");
    	    	String messageKey = msgPayload.getString("key");
    	    	
    	    	// Both fields are required; a missing one throws, the outer catch logs it, and no
    	    	// notification is scheduled.
    	    	if(null == message || null == messageKey)
    	            throw new IllegalArgumentException("Some message data is missing. Check intent bundle data contains the correct data (i.e. key and message fields): "+ msgPayload.toString());

    	    	// The badge may arrive as an int or as a string; getInt falls back to -1 when the
    	    	// extra is absent or not an int. For "7" the string branch parses 7, for "abc" or
    	    	// no extra the badge stays 0, and a real int -1 also ends up as 0.
    	    	int badgeNumber = msgPayload.getInt("badgeNumber", -1);
    	    	if (badgeNumber == -1)
    	    	{
	    	    	badgeNumber = 0;
    	    		String badgeNumberString = msgPayload.getString("badgeNumber");
    	    		if (null != badgeNumberString)
    	    		{
    	    			try
    	    			{
    	    				badgeNumber = Integer.parseInt(badgeNumberString);
    	    			}
    	    			catch (NumberFormatException e)
    	    			{
    	    				// We've already prepared to use 0 in this case
    	    			}
    	    		}
    	    	}
    	    	
    	        // Get all the data.
    	        Set<String> payloadKeys = msgPayload.keySet();
    	        // Values are read with getString, so a non-string extra enters the checksum as
    	        // null.
    	        Map<String, String> checksumKeys = new HashMap<String, String>();
    	        Iterator<String> keysIter = payloadKeys.iterator();
    	        sb.append("{");
    	        while(keysIter.hasNext())
    	        {
    	             String msgKey = keysIter.next();
    	             if(!msgKey.equals("adm_message_md5") && !msgKey.equals("collapse_key"))
    	            	 checksumKeys.put(msgKey, msgPayload.getString(msgKey));

    	             // Keys and values go in as escaped JSON strings; a value that is not a string
    	             // is written as "null".
    	             sb.append(JSONObject.quote(msgKey)+":"+JSONObject.quote(String.valueOf(msgPayload.getString(msgKey))));
    	             // The comma goes only between entries, so two extras give {"a":"1","b":"2"}
    	             // and no extras give {}.
    	             if(keysIter.hasNext())
    	                 sb.append(",");
    	         }
    	         sb.append("}");
    	         
    	         // Validate the received message.
    	         String msgChecksum = msgPayload.getString("adm_message_md5");
    	         String calculatedChecksum = CalculateChecksumMD5(checksumKeys);
    	         // Trim is needed because Base64.DEFAULT ends the encoded digest with a newline. A
    	         // mismatch is only logged and the message is still scheduled. If adm_message_md5
    	         // is absent, msgChecksum is null, trim() throws, and the catch below drops the
    	         // message.
    	         if (!msgChecksum.trim().equals(calculatedChecksum.trim()))
    	         {
    	        	 NmgDebug.w(TAG, "Checksum verification failure. Message received with errors.");
    	         }
    	         
    	         // Schedule a notification for the delivery of the message to the native side.
    	         NmgNotification.SchedulePushNotification(
    	        		 getApplicationContext(),
    	        		 TAG,
    	        		 message,
    	        		 "",
    	        		 null,
    	        		 badgeNumber,
    	        		 sb.toString());
    	    }
        }
        catch(Exception e)
        {
        	// Every failure in parsing, checksumming or scheduling ends here and the message is
        	// dropped without rethrowing.
        	NmgDebug.e(TAG, "onMessage processing failed.", e);
        }

    }
   
	private static String CalculateChecksumMD5(Map<String, String> data)
	{
		byte[] digest = GetMd5Bytes(GetSerializedMap(data));
		// Base64.DEFAULT wraps lines and ends the output with a newline, which is why the caller
		// trims both sides before comparing.
		byte[] encoded = Base64.encode(digest, Base64.DEFAULT);
		return new String(encoded);
	}
	
	/**
	 * Builds the checksum input: for {b=2, a=1} the result is "a:1,b:2", a null value is written
	 * as "null", and an empty map gives an empty string.
	 */
	private static String GetSerializedMap(Map<String, String> data)
	{
		// The comparator orders keys by UTF-8 bytes rather than by String.compareTo's UTF-16
		// units; the two orders differ for supplementary characters versus characters from U+E000
		// to U+FFFF.
		SortedMap<String,String> sorted = new TreeMap<String,String>(new UTF8CodeUnitStringComparator());
		sorted.putAll(data);
		StringBuilder sb = new StringBuilder();
		int i = 1;
		for(Map.Entry<String, String> entry : sorted.entrySet())
		{
			sb.append(String.format("%s:%s", entry.getKey(), entry.getValue()));
			// The counter i tracks the 1-based entry position so the comma is skipped after the
			// last entry.
			if(i++ < sorted.size())
				sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * Helper to get the byte representation of an MD5 hash using the UTF-8 encoding.
	 * @param messageString input to be hashed
	 */
	private static byte[] GetMd5Bytes(String messageString)
	{
		byte[] messageBytes;
		try
		{
			messageBytes = messageString.getBytes(CHECKSUM_ENCODING);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(CHECKSUM_ENCODING + " not supported!", e);
		}

		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance(CHECKSUM_ALGORITHM);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(CHECKSUM_ALGORITHM + " not supported!", e);
		}

		md.update(messageBytes);
		return md.digest();
	}
	
	/**
	 * Lexicographic comparison of the UTF-8 encodings, with a shorter prefix first, so "ab" sorts
	 * before "abc".
	 */
	private static class UTF8CodeUnitStringComparator implements Comparator<String>, Serializable 
	{
		public int compare(String a, String b) 
		{
			try
			{
				byte[] aBytes = a.getBytes(CHECKSUM_ENCODING);
				byte[] bBytes = b.getBytes(CHECKSUM_ENCODING);

				int minLength = Math.min(aBytes.length, bBytes.length);
				for (int i = 0; i < minLength; i++)
				{
					// Masking turns signed bytes into 0 to 255; without it 0xC3 would read as -61
					// and sort before 'a' (0x61).
					int aB = 0x000000FF & aBytes[i];
					int bB = 0x000000FF & bBytes[i];
					if (aB != bB)
						return aB-bB;
				}
				return aBytes.length - bBytes.length;
			}
			catch (UnsupportedEncodingException e)
			{
				throw new RuntimeException(CHECKSUM_ENCODING + " not supported!", e);
			}
		}
	}
	
	/**
	 * Subclass of ADMMessageReceiver which receives Amazon ADM messages for this service.
	 */
	public static class Receiver extends ADMMessageReceiver
	{
		/**
		 * Passing the service class tells ADMMessageReceiver which handler receives the ADM
		 * intents.
		 */
		public Receiver()
		{
			super(NmgMarketplaceAmazonNotificationsService.class);
		}

	}


}
