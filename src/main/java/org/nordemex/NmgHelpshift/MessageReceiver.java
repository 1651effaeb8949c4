/*
 * Builds a notification id from the alert text, then hands the alert, the app's label as title and
 * the whole map as JSON to NmgNotification under the push type.
 */
package org.nordemex.NmgHelpshift;

import android.app.Application;

import java.util.Map;

import org.json.JSONObject;
import org.nordemex.NmgSystem.NmgNotification;
import org.nordemex.NmgSystem.NmgSystem;

/**
 * Shows a Helpshift push message (a reply from support, its text in "alert") to the user as a
 * notification of its own group; the whole message is its payload.
 */
public class MessageReceiver
{
	private static final String GROUP_ID = "helpshift";

	public static void processMessage(Application application, Map<String, String> message)
	{
		String alert = message.get("alert");
		// The id depends only on the alert text, so repeats of one text share an id; a missing
		// alert gives "HS0".
		String id = "HS" + (alert == null ? 0 : alert.hashCode());
		NmgNotification.DisplayNotification(application, id, NmgSystem.GetApplicationLabel(application), alert, null,
				GROUP_ID, new JSONObject(message).toString(), NmgNotification.TYPE_PUSH_NOTIFICATION);
	}
}
