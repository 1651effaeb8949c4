/*
 * Schedules local notifications as RTC_WAKEUP alarms that broadcast to NmgNotificationReceiver,
 * keyed by the payload's "id", and stores each scheduled payload as JSON text in SharedPreferences
 * so alarms can be cancelled in bulk or set again later. DisplayNotification hands a payload to
 * native code when the app is in the foreground; otherwise it posts it to the tray and tracks
 * grouped messages in a second preferences file that NmgNotificationCanceledReceiver trims on
 * dismissal. Native callbacks go through SafelyInvokeNotificationCallback, which re-runs native
 * registration once if a binding is missing. Initialise must run first so the CHANNEL_ID channel
 * exists on API 26 and above.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NmgNotification
{
	/**
	 * Channel id registered in createNotificationChannel and passed to both builders in
	 * DisplayNotification; on API 26 and above a notification whose channel does not exist is not
	 * shown.
	 */
	private static final String CHANNEL_ID = "NmgNotif";

	/**
	 * Selects which native callback SafelyInvokeNotificationCallback calls; any other value is
	 * ignored there.
	 */
	public static final int TYPE_LOCAL_NOTIFICATION = 0;
	public static final int TYPE_PUSH_NOTIFICATION = 1;

	/**
	 * Name of the SharedPreferences file whose keys are group ids and whose values are the sets of
	 * message texts currently shown in each group; NmgNotificationCanceledReceiver reads and
	 * writes the same file.
	 */
	static final String ACTIVE_NOTIFICATIONS_KEY = "ActiveNotifs";

	/**
	 * Key, in the preferences file named TAG, of the string set holding the JSON of each scheduled
	 * local notification, with its "timestamp" included.
	 */
	private static final String SCHEDULED_LOCAL_NOTIFICATIONS_KEY = "ScheduledLocalJsons";

	private static final String TAG = "NmgNotification";

	// ============================ Methods ============================

	private static final int STATE_BADGING_UNINITIALISED = 0;

	private static final int STATE_BADGING_SUPPORTED = 1;

	private static final int STATE_BADGING_NOT_SUPPORTED = 2;

	/**
	 * Cached result of the ShortcutBadger support check, filled on the first GetBadgingSupported
	 * call and kept for the life of the process.
	 */
	private static int s_badgingSupportedState = STATE_BADGING_UNINITIALISED;

	/**
	 * Runs native registration when the class is loaded; a missing native library only logs a
	 * warning, so the class still loads.
	 */
	static
	{
		onStaticInit(null);
	}

	/**
	 * Registers the native side; an UnsatisfiedLinkError is logged rather than thrown, so a later
	 * call can try again.
	 */
	private static void onStaticInit(Context pContext)
	{
		try
		{
			onNativeInit();
		}
		catch (UnsatisfiedLinkError notFound)
		{
			Log.w(TAG, "Native implementation of onNativeInit not found.");
		}
	}

	/**
	 * Calls the native callback for the given type; if the binding is missing it re-runs
	 * onStaticInit and tries once more, and any other Throwable is logged instead of propagating.
	 * appStatus is passed through unchanged; DisplayNotification passes 1 when the app is in the
	 * foreground.
	 */
	public static void SafelyInvokeNotificationCallback(int type, Context context,
			String action, String payloadStr, int appStatus)
	{
		try
		{
			// A successful call returns at once; only an UnsatisfiedLinkError breaks out to the
			// retry below.
			switch (type)
			{
				case TYPE_LOCAL_NOTIFICATION:
				{
					try
					{
						LocalNotificationCallback(action, payloadStr, appStatus);
						return;
					}

					catch (UnsatisfiedLinkError notFound)
					{
					}
					break;
				}

				case TYPE_PUSH_NOTIFICATION:
				{
					try
					{
						PushNotificationCallback(action, payloadStr, appStatus);
						return;
					}

					catch (UnsatisfiedLinkError notFound)
					{
					}
					break;
				}

				// Unknown types return without trying native code or logging anything.
				default:
				{
					return;
				}
			}

			// Make sure 'onStaticInit' has been called before retrying.
			Log.w(TAG, "Failed to find native notification implementation (" + type + "). First chance.");
			// Native libraries loaded after class initialisation can register now, so the second
			// attempt may succeed where the first failed.
			onStaticInit(context);

			switch (type)
			{
				case TYPE_LOCAL_NOTIFICATION:
				{
					try
					{
						LocalNotificationCallback(action, payloadStr, appStatus);
						return;
					}

					catch (UnsatisfiedLinkError notFound)
					{
					}
					break;
				}

				case TYPE_PUSH_NOTIFICATION:
				{
					try
					{
						PushNotificationCallback(action, payloadStr, appStatus);
						return;
					}

					catch (UnsatisfiedLinkError notFound)
					{
					}
					break;
				}
			}

			// Reached only when both attempts failed; the failure is logged and not thrown.
			Log.e(TAG, "Failed to find native notification implementation (" + type + "). Second chance.");
		}

		catch (Throwable thrown)
		{
			Log.e(TAG, "Error thrown in SafelyInvokeNotificationCallback.", thrown);
		}
	}

	public static native void SetDeviceTokenCallback(String deviceToken);

	// ---------------------------------------------------------------------
	public static void SetDeviceToken(String deviceToken)
	{
		// Lets a device token arrive before native code is loaded without crashing; in that case
		// the token is dropped after the warning.
		try
		{
			SetDeviceTokenCallback(deviceToken);
		}
		catch (UnsatisfiedLinkError notFound)
		{
			Log.w(TAG, "Failed to find native SetDeviceTokenCallback implementation.");
		}
	}

	// ---------------------------------------------------------------------
	public static void Initialise(Activity obActivity)
	{
		// The only setup step; without it notifications on CHANNEL_ID cannot appear on API 26 and
		// above.
		createNotificationChannel(obActivity);
	}

	// ---------------------------------------------------------------------
	public static void Deinitialise(Activity obActivity)
	{
		// Nothing to do
	}

	// ---------------------------------------------------------------------
	public static void ChangePushNotificationsEnabledState(Activity obActivity, boolean enablePushNotifs)
	{
		// Nothing to do
	}

	// ---------------------------------------------------------------------
	public static void ScheduleLocalNotification(Context context, String sSerialisedPayload, float delayFromNow)
	{
		// No custom tap target, so the posted notification opens the app's launch activity.
		ScheduleLocalNotification(context, sSerialisedPayload, delayFromNow, null);
	}

	/**
	 * As above; a tap on the posted notification opens contentIntent (null: the app's launch
	 * activity). The PendingIntent is not kept for rescheduling after boot.
	 */
	public static void ScheduleLocalNotification(Context context, String sSerialisedPayload, float delayFromNow, PendingIntent contentIntent)
	{
		JSONObject jsonObject;
		try {
			// Malformed JSON returns silently: no alarm is set and nothing is stored.
			jsonObject = new JSONObject(sSerialisedPayload);
		} catch (JSONException e) {
			return;
		}

		// The bundle's keys become intent extras below, so the receiver gets the payload fields
		// without reparsing the JSON.
		Bundle bundledPayload = CreateBundleFromJson(jsonObject);

		// id
		String sId = bundledPayload.getString("id");

		// Trigger time is absolute wall-clock milliseconds, matching RTC_WAKEUP.
		long triggerTime = 0;
		// A timestamp present as JSON text means the payload was scheduled before, as
		// RescheduleAllLocalNotifications does, so its original time is kept and delayFromNow is
		// ignored.
		String sTimestamp = bundledPayload.getString("timestamp");
		if (sTimestamp != null)
		{
			triggerTime = Long.parseLong(sTimestamp);
		}
		else
		{
			// For example, delayFromNow 2.5 adds 2500 ms to the current time; parts of a
			// millisecond are truncated by the cast.
			triggerTime = System.currentTimeMillis() + (long)(delayFromNow*1000.f);

			// Add timestamp to payload json
			try {
				// Writing the computed time back into the stored JSON makes a later reschedule
				// fire at the same moment instead of restarting the delay.
				jsonObject.put("timestamp", Long.toString(triggerTime));
				sSerialisedPayload = jsonObject.toString();
			} catch (JSONException e) {
				NmgDebug.i(TAG, "This can't happen");
			}

		}

		Context appContext = context.getApplicationContext();

		Intent intent = GetLocalNotificationIntent(context, sId);
		intent.putExtra("intentAction", GetLocalNotificationIntentName(context));
		intent.putExtras(bundledPayload); // data is copied, not linked
		intent.putExtra("contentIntent", contentIntent);

		// The same id always yields the same request code and an equal intent, so scheduling an id
		// again returns the same PendingIntent; FLAG_UPDATE_CURRENT swaps in the new extras and
		// AlarmManager.set replaces the earlier alarm.
		int requestId = sId.hashCode();
		// Use the appContext here, it outlives the passed context
		PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, requestId, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		NmgDebug.v(TAG, "ScheduleLocalNotification [id=" + sId + ", pendingIntent=" + pendingIntent + "]");


		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at the wall-clock time; a time already in the past makes the
		// alarm fire right away.
		mgr.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);

		// Bookkeeping for CancelAllScheduledLocalNotifications and for rescheduling.
		// Remove an outstanding notification with the same ID to avoid
		// having a stale entry in the list that may later get rescheduled again
		RemoveLocalNotificationFromScheduledList(context, sId);

		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// The stored set is copied before it is changed because the set returned by getStringSet
		// must not be modified in place.
		Set<String> notifSet = prefs.getStringSet(SCHEDULED_LOCAL_NOTIFICATIONS_KEY, null);
		if (notifSet == null)
		{
			notifSet = new HashSet<>();
		}
		else
		{
			notifSet = new HashSet<>(notifSet);
		}

		// Entries are whole JSON strings; removing by id first keeps at most one entry per id even
		// when the JSON text differs.
		notifSet.add(sSerialisedPayload);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet(SCHEDULED_LOCAL_NOTIFICATIONS_KEY, notifSet);
		editor.apply();
	}

	/**
	 * Rebuilds the stored set without entries whose "id" equals notificationID; an entry with no
	 * id compares as "" through optString. Entries that fail to parse are logged and left out of
	 * the new set, and the set is written back only when a match was removed.
	 */
	static void RemoveLocalNotificationFromScheduledList(Context context, String notificationID)
	{
		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		Set<String> notifSet = prefs.getStringSet(SCHEDULED_LOCAL_NOTIFICATIONS_KEY, null);
		if (notifSet == null)
		{
			return;
		}

		boolean bRemovedNotification = false;
		Set<String> newSet = new HashSet<>();
		for (String savedJson : notifSet)
		{
			try
			{
				JSONObject savedObj = new JSONObject(savedJson);
				String savedId = savedObj.optString("id");
				if (savedId.equals(notificationID))
				{
					bRemovedNotification = true;
				}
				else
				{
					newSet.add(savedJson);
				}
			}
			catch (JSONException e)
			{
				NmgDebug.e(TAG, "Exception when parsing old scheduled notification JSON.", e);
			}
		}

		// With no match the stored set, unparsable entries included, stays as it was.
		if (bRemovedNotification)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putStringSet(SCHEDULED_LOCAL_NOTIFICATIONS_KEY, newSet);
			editor.apply();
		}
	}

	// ---------------------------------------------------------------------
	public static void CancelScheduledLocalNotification(Activity obActivity, String externalId)
	{
		NmgDebug.v(TAG, "CancelScheduledLocalNotification id=" + externalId);

		// The application context matches the one the alarm's PendingIntent was created with.
		Context appContext = obActivity.getApplicationContext();

		AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

		// Extras are not part of intent equality, so this bare intent with the same action, data
		// and component finds the scheduled PendingIntent.
		Intent cancelIntent = GetLocalNotificationIntent(obActivity, externalId);
		int requestId = externalId.hashCode();
		// Use the appContext here
		PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, requestId, cancelIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.cancel(pendingIntent);

		// Also removes a shown notification whose tray id is this hashCode, the same id scheme
		// DisplayNotification uses.
		notificationManager.cancel(requestId);

		RemoveLocalNotificationFromScheduledList(obActivity, externalId);
	}

	// ---------------------------------------------------------------------
	public static void CancelAllScheduledLocalNotifications(Activity obActivity)
	{
		// Only alarms recorded in the stored list can be cancelled; with no list the method
		// returns before clearing shown notifications or group message sets.
		SharedPreferences prefs = obActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		Set<String> notifSet = prefs.getStringSet(SCHEDULED_LOCAL_NOTIFICATIONS_KEY, null);
		if (notifSet == null)
		{
			return;
		}

		Context appContext = obActivity.getApplicationContext();

		AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		for (String schduledNotifJson : notifSet)
		{
			try
			{
				JSONObject savedObj = new JSONObject(schduledNotifJson);
				String savedID = savedObj.optString("id");

				// Rebuilds each alarm's PendingIntent the same way
				// CancelScheduledLocalNotification does; an entry that fails to parse keeps its
				// alarm and is only logged.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, savedID.hashCode(), GetLocalNotificationIntent(obActivity, savedID), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				mgr.cancel(pendingIntent);
			}
			catch (JSONException e)
			{
				NmgDebug.w(TAG, "Failed to cancel Notification, parsing error (" + schduledNotifJson + " )");
			}
		}

		// Clear every notification that is currently shown

		NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification the app has shown, push ones included, not only local ones.
		notificationManager.cancelAll();

		// Reset all of the active notif, same as notifications being cleared
		appContext.getSharedPreferences(ACTIVE_NOTIFICATIONS_KEY, Context.MODE_PRIVATE).edit().clear().apply();


		// Remove all of the notifications from storage - we've just cancelled them all!
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// The whole key is dropped, including entries that could not be parsed above.
		prefsEditor.remove(SCHEDULED_LOCAL_NOTIFICATIONS_KEY);
		prefsEditor.apply();
	}

	// ---------------------------------------------------------------------
	static void RescheduleAllLocalNotifications(Context context)
	{
		// Sets an alarm again for each stored payload; the stored "timestamp" fixes the trigger
		// time, so the 0 delay has no effect and times already past fire at once.
		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		Set<String> notifSet = prefs.getStringSet(SCHEDULED_LOCAL_NOTIFICATIONS_KEY, null);
		if (notifSet != null)
		{
			for (String schedulednotifJson : notifSet)
			{
				ScheduleLocalNotification(context, schedulednotifJson, 0.f);
			}
		}
	}

	// ---------------------------------------------------------------------
	/**
	 * Hands a received push message to NmgNotificationReceiverService, which calls native and/or
	 * posts it to the tray. A null soundFileName plays the default sound.
	 */
	public static void SchedulePushNotification(Context context, String id, String message, String payload, String soundFileName, int badgeNumber, String pushNotificationsData)
	{
		// All arguments travel as extras of this intent, which is then queued to
		// NmgNotificationReceiverService under its JOB_ID.
		Intent intent = NmgNotificationTypes.GetPushNotificationIntent(context, id);
		intent.putExtra("intentAction", NmgNotificationTypes.GetPushNotificationIntentName(context));
		intent.putExtra("id", id);
		intent.putExtra("message", message);
		intent.putExtra("payload", payload);
		intent.putExtra("soundFileName", soundFileName);
		intent.putExtra("badgeNumber", badgeNumber);
		intent.putExtra("pushNotificationsData", pushNotificationsData);
		NmgNotificationReceiverService.enqueueWork(context, NmgNotificationReceiverService.class, NmgNotificationReceiverService.JOB_ID, intent);
	}

	// ---------------------------------------------------------------------
	public static void DisplayNotification(Context context, String id, String sTitle, String sMessage, String smallIcon, String appGroupId, String payloadStr, int context_type)
	{
		// getMyMemoryState fills in the importance of this process; FOREGROUND or VISIBLE counts
		// as in use, and then no tray notification is posted at all.
		ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(myProcess);
		final int importance = myProcess.importance;
		final boolean appIsForeground = importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
		if(appIsForeground)
		{
			// The payload goes straight to native code with action "Default" and appStatus 1.
			SafelyInvokeNotificationCallback(context_type, context, "Default", payloadStr, 1);
		}
		else
		{
			// The icon name is resolved to a drawable id below; a name with no matching drawable
			// gives 0 from getIdentifier.
			String iconName = smallIcon != null ? smallIcon : "notification_icon_small";

			// Holds, per appGroupId, the set of message texts currently shown in that group.
			SharedPreferences prefs = context.getSharedPreferences(ACTIVE_NOTIFICATIONS_KEY, Context.MODE_PRIVATE);

			// Pass the notification data into the intent
			Bundle bundle = new Bundle();
			bundle.putString("payload", payloadStr);

			// Tapping the notif opens the app and passes in the payload, like a push notif
			Intent contentIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// CLEAR_TOP with SINGLE_TOP hands the intent to a running instance of the launch
			// activity through onNewIntent instead of starting another above it.
			contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			contentIntent.putExtras(bundle);

			// Request code id.hashCode keeps taps on different ids apart; FLAG_UPDATE_CURRENT
			// makes a repeat of the same id carry the newest payload.
			PendingIntent onClickIntent = PendingIntent.getActivity(context, id.hashCode(), contentIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

			// Dismissing the notification broadcasts the message text and group id so
			// NmgNotificationCanceledReceiver removes that text from the stored group set.
			Intent contentOnCancelledIntent = new Intent(context, NmgNotificationCanceledReceiver.class);
			contentOnCancelledIntent.putExtra("message", sMessage);
			contentOnCancelledIntent.putExtra("groupId", appGroupId);
			contentOnCancelledIntent.putExtras(bundle);

			PendingIntent onCancelledIntent = PendingIntent.getBroadcast(context, id.hashCode(), contentOnCancelledIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

			// Get the notification icon
			int resId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());

			// Create the unique notification.
			Set<String> setMessages = new HashSet<>(prefs.getStringSet(appGroupId, new HashSet<String>()));
			// Every child carries the group key so the system can bundle it under the summary
			// posted below.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
					.setSmallIcon(resId)
					.setContentTitle(sTitle)
					.setContentText(sMessage)
					.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(sMessage))
					.setContentIntent(onClickIntent)
					.setDeleteIntent(onCancelledIntent)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setGroup(appGroupId);

			// The message joins the set before the summary is built, so it appears among the
			// summary's lines; duplicate text is counted once, and the set is saved only when a
			// group id is given.
			setMessages.add(sMessage);
			// Create InboxStyle notification to group notifications
			if (appGroupId != null && !appGroupId.isEmpty()) {
				NotificationCompat.InboxStyle summaryStyleList = new NotificationCompat.InboxStyle();

				for (String msg: setMessages) {
					summaryStyleList.addLine(msg);
				}

				// For example, three stored messages give the title "3 messages".
				String contentTitle = "[NUM] messages";
				summaryStyleList.setBigContentTitle(contentTitle.replace("[NUM]", Integer.toString(setMessages.size())));

				// The summary is posted under appGroupId.hashCode, so each new message reposts it
				// with the updated lines.
				NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
						.setSmallIcon(resId)
						.setContentTitle("Title")
						.setStyle(summaryStyleList)
						.setDeleteIntent(onCancelledIntent)
						.setGroup(appGroupId)
						// Needed for notification grouping to work properly
						.setGroupSummary(true);

				//Groups won't display properly without a defined group ID
				notificationManager.notify(appGroupId.hashCode(), groupBuilder.build());

				// Saved so that the next message in the group, or a dismissal, starts from this
				// set.
				prefs.edit().putStringSet(appGroupId, setMessages).apply();
			}

			// Output the notification, using the hashcode of the string as the notification ID
			notificationManager.notify(id.hashCode(), builder.build());
		}
	}

	// ---------------------------------------------------------------------
	private static Bundle CreateBundleFromJson(JSONObject jsonObject)
	{
		// Converts each top-level JSON value to the closest Bundle type; nested objects are kept
		// as JSON text.
		Bundle bundle = null;
		try {
			bundle = new Bundle();

			Iterator<String> itKeys = jsonObject.keys();
			while (itKeys.hasNext())
			{
				String key = itKeys.next();
				Object value = jsonObject.get(key);

				// JSON integers that fit in an int arrive as Integer; larger numbers, decimals,
				// booleans and JSON null fall to the last branch and are stored as text.
				if (value instanceof String)
				{
					bundle.putString(key, (String)value);
				}
				else if (value instanceof Integer)
				{
					bundle.putInt(key, (Integer)value);
				}
				else if (value instanceof JSONArray)
				{
					// For example, ["a", 2] becomes the array {"a", "2"}.
					JSONArray array = (JSONArray)value;
					String[] stringArray = new String[array.length()];

					for (int i=0; i<stringArray.length; ++i)
					{
						stringArray[i] = array.getString(i); // non-string elements are converted to strings
					}
					bundle.putCharSequenceArray(key, stringArray);
				}
				else if (value instanceof JSONObject)
				{
					bundle.putString(key, value.toString());
				}
				else
				{
					NmgDebug.w(TAG, "Unknown type " + key + ": " + value.toString());
					bundle.putString(key, value.toString());
				}
			}

		} catch (JSONException e) {
			// On a JSONException the partly filled bundle is discarded and an empty one is
			// returned.
			bundle = new Bundle();
			NmgDebug.e(TAG, "Exception when converting JSON to a Bundle", e);
		}

		return bundle;
	}

	/**
	 * Applies the count through ShortcutBadger without checking GetBadgingSupported first.
	 */
	public static void SetBadgeNumber(Context context, int iBadgeCount)
	{
		ShortcutBadger.applyCount(context.getApplicationContext(), iBadgeCount);
	}

	/**
	 * Returns 0 on launchers that ShortcutBadger reports as unsupported.
	 */
	public static int GetBadgeNumber(Context context)
	{
		if (!GetBadgingSupported(context))
		{
			return 0;
		}

		return ShortcutBadger.getCount(context.getApplicationContext());
	}

	/**
	 * The first call asks ShortcutBadger and caches the answer in s_badgingSupportedState; later
	 * calls reuse it even when a different context is passed.
	 */
	static boolean GetBadgingSupported(Context context)
	{
		if (s_badgingSupportedState == STATE_BADGING_UNINITIALISED)
		{
			if (ShortcutBadger.isBadgeCounterSupported(context))
			{
				s_badgingSupportedState = STATE_BADGING_SUPPORTED;
			}
			else
			{
				s_badgingSupportedState = STATE_BADGING_NOT_SUPPORTED;
			}
		}

		return s_badgingSupportedState == STATE_BADGING_SUPPORTED;
	}

	/**
	 * Creating a channel that already exists with the same id only updates its name and
	 * description, so repeated Initialise calls do no harm.
	 */
	static void createNotificationChannel(Context context) {
		// SDK requires Android API >= 26 (Oreo) to make Notification channel manager available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {

				// Get data from strings.xml.
				CharSequence mName = context.getString(R.string.channel_name);
				String mDescription = context.getString(R.string.channel_description);
				int mImportance = NotificationManager.IMPORTANCE_DEFAULT;
				// Importance takes effect only when the channel is first created; changing it here
				// does not alter a channel a device already has.
				NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, mName, mImportance);

				// Set the description.
				mChannel.setDescription(mDescription);

				NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
				if (notificationManager != null) {
					// Register this channel with the device using the manager.
					notificationManager.createNotificationChannel(mChannel);
				}

				NmgDebug.v(TAG, "Created notification channel");

			} catch (Resources.NotFoundException e) {
				// A missing string leaves the channel uncreated, so notifications on CHANNEL_ID
				// are not shown on API 26 and above.
				NmgDebug.e(TAG, "Failed to create channel, missing string", e);
			}
		}
	}

	static String GetLocalNotificationIntentName(Context context)
	{
		// Action shared by scheduling and cancelling; the package-name prefix makes it specific to
		// this app.
		return context.getPackageName() + ".intent.action.LOCAL_NOTIFICATION";
	}

	static Intent GetLocalNotificationIntent(Context context, String id) // for cancellation
	{
		String intentName = GetLocalNotificationIntentName(context);

		Uri data = Uri.parse("id://" + Uri.encode(id));

		return new Intent(intentName, data, context, NmgNotificationReceiver.class);
	}

	// ============================ Callbacks ============================
	private static native void onNativeInit();
	/**
	 * Bound by the native library; calling these before it registers them throws
	 * UnsatisfiedLinkError, which SafelyInvokeNotificationCallback catches.
	 */
	private static native void LocalNotificationCallback(String action, String payload, int appStatus);
	private static native void PushNotificationCallback(String action, String payload, int appStatus);

}
