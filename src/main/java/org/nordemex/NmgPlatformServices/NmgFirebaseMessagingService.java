/*
 * Handles Firebase Cloud Messaging callbacks. A new token goes to NmgNotification. An incoming
 * message whose data "origin" is "helpshift" goes to MessageReceiver. Any other message becomes a
 * push notification, built from its notification block or, if it has none, from the JSON "android"
 * object in the data "payload". Deleted-message events are ignored.
 */
package org.nordemex.NmgPlatformServices;

import android.content.res.Resources;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.nordemex.NmgHelpshift.MessageReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgNotification;

public class NmgFirebaseMessagingService extends FirebaseMessagingService {

    static final String TAG = "NmgFirebaseMessagingService";

    @Override
    public void onNewToken(String registrationId)
    {
		// Pass the new FCM token to the notification system.
		NmgNotification.SetDeviceToken(registrationId);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Skip messages without a sender.
        if (message.getFrom().isEmpty()) {
            return;
        }

        Map<String, String> kvs = message.getData();
        // Calling equals on the literal is false when "origin" is absent, instead of throwing.
        if( "helpshift".equals( kvs.get( "origin" ) ) ) {
            MessageReceiver.processMessage( getApplication(), kvs );
            return;
        }
        
        // May be null; it is also passed unchanged to DisplayNotification as the notification's
        // payload.
        String payload = kvs.get( "payload" );

        RemoteMessage.Notification notification = message.getNotification();
        String alert;
        String subject;
        String iconUri;
        // A notification block takes priority, and in that case the payload is only passed through
        // and never parsed.
        if( notification != null ) {
        	alert = notification.getBody();
        	subject = notification.getTitle();
        	iconUri = notification.getIcon();
        } else if( payload != null ) {                
            alert = null;
            subject = null;
            iconUri = null;
            try {
                JSONObject json = new JSONObject( payload );
                JSONObject androidPayload = json.getJSONObject( "android" );
                Resources res = getResources();
                // When "subject" is absent, the app's "application_label" string resource is used
                // as the title.
                subject = androidPayload.optString( "subject",
                            res.getString(res.getIdentifier(
                                "application_label", "string",
                                getApplicationInfo().packageName)));
                // A payload without "android" or "alert" throws, and the message is not shown.
                alert = androidPayload.getString( "alert" );
            } catch (JSONException ex) {
                NmgDebug.e( TAG, "Failed to parse PN data " + payload, ex );
                return;
            }
        } else {
            // With neither source, a notification is still displayed, with a null subject, alert
            // and icon.
            alert = null;
            subject = null;
            iconUri = null;
        }
        // Messages with the same alert text get the same id, and any message with no alert gets
        // "PN0".
        String id = "PN" + (alert == null ? 0 : alert.hashCode());
        NmgNotification.DisplayNotification( getBaseContext(), id, subject, alert, iconUri, message.getCollapseKey(), payload, NmgNotification.TYPE_PUSH_NOTIFICATION );
    }

    /**
     * Left empty, so a report of deleted messages on the server has no effect here.
     */
    @Override
    public void onDeletedMessages() {
    }
}
