/*
 * Receives incoming cloud-messaging broadcasts and turns each non-empty one into a scheduled push
 * notification. onReceive first passes a copy of the extras through
 * SanitisePushNotificationExtras. That step fills "message" and an integer "badgeNumber" from a
 * JSON "payload" extra and converts a string badge into an int. The sanitised values, plus every
 * extra serialised into one JSON string, go to NmgNotification.SchedulePushNotification.
 */
package org.nordemex.NmgSystem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/*
	Intent handler for broadcast notifications from Google Play Services.
	These notifications should be propagated up to the game to handle.
*/
public class NmgMarketplaceGooglePlayNotificationsService extends GcmReceiver
{
	// Logging
	private final static String TAG = "NmgMarketplaceGooglePlayNotificationsService";

	/*
		Called when a Google Push Notification has been received.
	*/
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Extract data included in the Intent
		Bundle extras = intent.getExtras();
		// Empty or absent extras are ignored, so nothing is scheduled for them.
		if(extras != null && !extras.isEmpty())
		{
			// Debug log the content of the extras
			NmgDebug.d(TAG, "Device received a message with data: " + extras.toString());

			Bundle pushNotificationExtras = SanitisePushNotificationExtras(extras);

            JSONObject finalJSON = new JSONObject();

            String message = pushNotificationExtras.getString("message");
            // Defaults to 0 when no badge is present or the value is not an int, for example after
            // a non-numeric badge string was removed during sanitising.
            int badgeNumber = pushNotificationExtras.getInt("badgeNumber",0);
            for (String key : pushNotificationExtras.keySet())
            {
                try
                {
                    // Entries that JSONObject rejects are logged and left out; the rest keep their
                    // Bundle keys.
                    finalJSON.put(key, pushNotificationExtras.get(key));
                }
                catch(JSONException e)
                {
                    NmgDebug.w(TAG, "Cannot add new JSON entry: '" + key +"' : " + pushNotificationExtras.get(key).toString(), e);
                }
            }

            // The id comes from the message text: the same text always gives the same id, and a
            // null message gives "PN0".
            String id = "PN".concat(Integer.toString((message == null)?0:message.hashCode()));
            NmgNotification.SchedulePushNotification(context, id , message, "" ,null ,badgeNumber ,finalJSON.toString());
		}
	}

	private Bundle SanitisePushNotificationExtras(Bundle pushNotificationExtras)
	{
		// Works on a clone, so the broadcast's own extras stay unchanged.
		Bundle result = (Bundle)pushNotificationExtras.clone();
		// Convert a JSON "payload" into message and badge number
        try
        {

            String payloadString = result.getString("payload");
            NmgDebug.v(TAG, "payloadString: " + payloadString);
            if (payloadString != null)
            {
                // For a payload like {"android":{"alert":"Hi","badge":3}} this sets message to
                // "Hi" and badgeNumber to 3. If "android" or "alert" is missing, the exception
                // skips all of it, while a missing "badge" keeps the message already written.
                JSONObject payloadJSON = new JSONObject (payloadString);
                JSONObject androidJSON = payloadJSON.getJSONObject("android");
                String messageString = androidJSON.getString("alert");
                if (messageString != null)
                {
                    result.putString("message", messageString);
                }
                result.putInt("badgeNumber", androidJSON.getInt("badge"));
            }
        }
        catch(Exception e)
        {
            NmgDebug.w(TAG, "Failed to convert Acme PN to expected format.", e);
        }

        try
        {
            if (result.containsKey("badgeNumber"))
            {
                Object object = result.get("badgeNumber");
                if (object != null && object instanceof String) {
                    String value = (String) object;
                    result.remove("badgeNumber");
                    // The key is removed before parsing, so "7" becomes the int 7, while a
                    // non-numeric value such as "x" leaves no badgeNumber at all.
                    result.putInt("badgeNumber", Integer.parseInt(value));
                }
            }
        }
        catch(Exception e)
        {
            NmgDebug.w(TAG, "Failed to convert badge string to integer.", e);
        }
		return result;
	}

}
