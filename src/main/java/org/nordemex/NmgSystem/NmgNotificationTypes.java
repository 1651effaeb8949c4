package org.nordemex.NmgSystem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class NmgNotificationTypes
{
	// The status of the app: running (i.e. already open),
	// minimised (i.e. not open but still in the background),
	// or restarted (left the background because of the notification).
	public static final int APP_RUNNING = 0;
	public static final int APP_MINIMISED = 1;
	public static final int APP_RESTARTED = 2;
	public static final int APP_BACKGROUND_TASK = 3;
	
	// The tag that is attached to notification messages.
	public static final String NOTIFICATION_TAG = "NM";
	
	private static final String TAG = "NmgNotificationTypes";
	
	public static String GetLocalNotificationIntentName ( Context context )
	{
		// Package prefix keeps the action unique to this app.
		return context.getPackageName() + ".intent.action.LOCAL_NOTIFICATION";
	}
	
	// The action name example: //com.mycompoany.cool_app.intent.action.PUSH_NOTIFICATION
	public static String GetPushNotificationIntentName ( Context context )
	{
		return context.getPackageName() + ".intent.action.PUSH_NOTIFICATION";
	}
	
	public static Intent GetLocalNotificationIntent ( Context context, String notificationId )
	{
		// Create intent
		String action = GetLocalNotificationIntentName( context );
		// The data URI carries the encoded id, so intents for different ids compare unequal and
		// their pending intents stay separate.
		Uri data = Uri.parse ( "id://" + Uri.encode ( notificationId ) );
		return new Intent ( action, data, context, NmgNotificationReceiver.class );
	}
	
	public static Intent GetPushNotificationIntent ( Context context, String eventId )
	{
		// Create intent
		String action = GetPushNotificationIntentName( context );
		Uri data = Uri.parse ( "id:" + Uri.encode( eventId ) );
		return new Intent ( action, data );
	}
}
