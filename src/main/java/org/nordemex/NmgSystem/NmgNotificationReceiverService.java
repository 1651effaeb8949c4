/*
 * Background job for notification intents. A boot-completed intent only reschedules the stored
 * local notifications. Any other intent first works out whether the app's process is running and
 * in the foreground. If so, it invokes the game's local or push callback, then removes a fired
 * local notification from the scheduled list. Unless the tray is suppressed, it then posts a
 * notification that relaunches the launch activity. Between runs it keeps the set of posted ids
 * and whether the last notification had actions, in private preferences named by TAG.
 */
package org.nordemex.NmgSystem;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/* Handles local and push notification intents in the background: invokes the game callbacks,
 * posts the tray notification that relaunches the application on press/click, and
 * reschedules local notifications after boot.
 */
public class NmgNotificationReceiverService extends JobIntentService {
    static public final int JOB_ID = 84672395;

    static public final String TAG = "NmgNotifReceiverService";
    /**
     * Preference key for the ids of posted tray notifications; its size drives the "+N" summary
     * text.
     */
    static public final String ACTIVE_NOTIFICATIONS_KEY = "ActiveNotifications";
    /**
     * Preference key recording whether the previous tray notification carried action buttons; it
     * is read before being overwritten for the current one.
     */
    static public final String LAST_NOTIFICATION_HAD_ACTIONS_KEY = "LastNotificationHadActions";

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        Log.v(TAG, "onHandleIntent: [intent=" + intent + "]");

        String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            NmgNotification.RescheduleAllLocalNotifications(this);
        } else {
            // Get the package manager
            final PackageManager packageManager = this.getPackageManager();

            // These stay false if the package lookup fails, and isValidPackage false makes the
            // whole non-boot path do nothing.
            boolean isApplicationRunning = false;
            boolean isApplicationInForeground = false;
            boolean isValidPackage = false;

            final String packageName = this.getPackageName();

            PackageInfo pkgInfoResult = null;

            // Get the PackageInfo from the package name
            try {
                pkgInfoResult = packageManager.getPackageInfo(packageName, 0);
                isValidPackage = true;

                // Get the list of running application processes
                final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                if (activityManager != null) {
                    final List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
                    if (appProcessList != null) {
                        for (int c = 0; c < appProcessList.size(); c++) {
                            ActivityManager.RunningAppProcessInfo appProcess = appProcessList.get(c);
                            // The app's process is found by matching its process name against
                            // every running process.
                            if (appProcess.processName.equals(pkgInfoResult.applicationInfo.processName)) {
                                // Running means any importance other than IMPORTANCE_SERVICE,
                                // while foreground needs IMPORTANCE_FOREGROUND. A visible but not
                                // foreground process therefore counts as running but minimised.
                                isApplicationRunning = (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE);
                                isApplicationInForeground = (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                                break;
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException nameNotFoundEx) {
                NmgDebug.e(TAG, "Application (" + packageName + ") not found.", nameNotFoundEx);
            }


            final Bundle extras = intent.getExtras();
            if (isValidPackage && extras != null) {
                // Get the parcelable data
                final String id = extras.getString("id");
                final String message = extras.getString("message");
                final String payload = extras.getString("payload");
                final String intentAction = extras.getString("intentAction");
                // getInt gives 0 when no badge extra exists.
                final int badgeNumber = extras.getInt("badgeNumber");

                final String soundFileName = extras.getString("soundFileName");
                final String pushNotificationsData = extras.getString("pushNotificationsData");

                // The intent type comes from comparing the "intentAction" extra with the names
                // NmgNotificationTypes builds. When neither matches, no callback runs and the
                // request code stays 0.
                final boolean isLocalIntent = (intentAction != null) ? intentAction.equals(NmgNotificationTypes.GetLocalNotificationIntentName(this)) : false;
                final boolean isPushIntent = (intentAction != null) ? intentAction.equals(NmgNotificationTypes.GetPushNotificationIntentName(this)) : false;

                boolean isContentAvailable = false;
                boolean isHelpshift = false;
                boolean noTray      = false;

                // An "origin" extra equal to the value checked here suppresses both the callbacks
                // and the tray entry.
                if (extras.getString("origin") != null && extras.getString("origin").equals("helpshift"))
                {
                    isHelpshift = true;
                    noTray   = true;
                }
                // Push data is parsed as JSON only for push intents not already flagged by origin.
                // Data that is not JSON keeps the false defaults.
                if (isPushIntent && pushNotificationsData != null && !isHelpshift)
                {
                    try
                    {
                        JSONObject data = new JSONObject( pushNotificationsData );
                        // Only the exact string "1" counts; a missing key reads as "0".
                        isContentAvailable = data.optString( "content-available", "0").equals("1");
                        String sourceOfPN = data.optString( "origin","");
                        // Because this branch runs only when isHelpshift was false, it can only
                        // set the flag, never clear it.
                        isHelpshift = sourceOfPN.equals("helpshift");

                        //no tray notification for content-available pushes while running, or for helpshift.
                        noTray = (isContentAvailable && isApplicationRunning) | isHelpshift;

                    }
                    catch (JSONException e){} // Not JSON: keep the defaults
                }


                // appStatus is APP_RUNNING in the foreground, APP_MINIMISED when running in the
                // background, and APP_BACKGROUND_TASK for a tray-less push in the background.
                if( !isHelpshift && isApplicationRunning)
                {
                    // The status starts from foreground state and is only lowered further for
                    // tray-less pushes below.
                    int appStatus = !isApplicationInForeground ? NmgNotificationTypes.APP_MINIMISED : NmgNotificationTypes.APP_RUNNING;

                    if( isLocalIntent )
                    {
                        NmgNotification.SafelyInvokeNotificationCallback(
                                NmgNotification.TYPE_LOCAL_NOTIFICATION, this,
                                "Default", payload, appStatus
                        );
                    }
                    else if( isPushIntent )
                    {
                        //tray-less push while not in foreground: invoke as silent notification
                        if( noTray && !isApplicationInForeground)
                        {
                            // For example, a content-available push while the app runs minimised
                            // has noTray true and not foreground, so the game sees
                            // APP_BACKGROUND_TASK instead of APP_MINIMISED.
                            appStatus = NmgNotificationTypes.APP_BACKGROUND_TASK;
                        }

                        NmgNotification.SafelyInvokeNotificationCallback(
                                NmgNotification.TYPE_PUSH_NOTIFICATION, this,
                                "Default", pushNotificationsData, appStatus
                        );
                    }
                }

                // Runs whether or not the app is running or a callback fired, so a delivered local
                // notification always leaves the scheduled list before the tray decision.
                if( isLocalIntent )
                    NmgNotification.RemoveLocalNotificationFromScheduledList(this, id);

                //if the notification should not be shown in the tray, stop here
                if (noTray) return;

                // Restore the main activity
                ComponentName componentName = packageManager.getLaunchIntentForPackage(packageName).getComponent();
                // The tray notification reopens whatever activity the package's launch intent
                // names.
                String componentClassName = componentName.getClassName();
                Class<?> launchComponent = null;
                NmgDebug.v(TAG, "Notification will launch: " + componentClassName);
                try
                {
                    // If the class cannot be loaded, no tray notification is posted.
                    launchComponent = Class.forName(componentClassName);
                }
                catch (ClassNotFoundException e)
                {
                    NmgDebug.e(TAG, "Could not find launch component class.", e);
                }

                if (launchComponent != null)
                {
                    // Setup the activity
                    Intent backIntent = new Intent(this, launchComponent);
                    // These flags bring an existing instance of the launch activity forward
                    // instead of stacking a new one on top.
                    backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // The activity receives every original extra and the original data URI, so it
                    // can read the payload when opened.
                    backIntent.putExtras(extras);
                    backIntent.setData(intent.getData());

                    // Local and push taps use separate request codes, so their PendingIntents stay
                    // distinct. Within one type, FLAG_UPDATE_CURRENT refreshes the shared
                    // PendingIntent with the newest extras, and FLAG_ONE_SHOT lets it fire once.
                    int launchIntentRequestCode = 0;

                    // Configure the properties to be associated with the Intent
                    if (isLocalIntent) {
                        launchIntentRequestCode = 0x1111;
                    } else if (isPushIntent) {
                        launchIntentRequestCode = 0x1112;
                    }

                    PendingIntent launchPendingIntent = PendingIntent.getActivity(this, launchIntentRequestCode, backIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                    // A notification scheduled with its own tap intent opens that instead.
                    if (extras.getParcelable("contentIntent") != null) launchPendingIntent = extras.getParcelable("contentIntent");

                    // Fire the notification

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        try {
                            // A null array means the notification has no action buttons.
                            CharSequence[] actionIds = extras.getCharSequenceArray("actionIds");

                            // Use shared preferences to track notifications groups.
                            SharedPreferences sharedPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                            // The set returned by getStringSet must not be modified, so it is
                            // copied before this id is added. Since it is a set, a repeated id
                            // does not grow it.
                            Set<String> activeNotifications = sharedPreferences.getStringSet(ACTIVE_NOTIFICATIONS_KEY, null);
                            Set<String> activeNotificationsClone = new HashSet<>();
                            if (activeNotifications != null) {
                                activeNotificationsClone.addAll(activeNotifications);
                            }
                            activeNotificationsClone.add(id);

                            // Read before the editor below overwrites it with whether this
                            // notification has actions.
                            boolean lastNotificationHadActions = sharedPreferences.getBoolean(LAST_NOTIFICATION_HAD_ACTIONS_KEY, false);

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putStringSet(ACTIVE_NOTIFICATIONS_KEY, activeNotificationsClone);
                            editor.putBoolean(LAST_NOTIFICATION_HAD_ACTIONS_KEY, actionIds != null);
                            editor.apply();

                            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                            final ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
                            final Resources resources = getResources();

                            // The count excludes the current notification. With three ids stored
                            // the summary reads "+2"; for the first notification it is null, which
                            // shows no summary.
                            int summaryNumber = activeNotificationsClone.size() - 1;
                            String summaryNumberText = (summaryNumber == 0) ? null : ("+" + summaryNumber);

                            NmgNotification.createNotificationChannel(this); // Create channel (if needed)

                            // The title is the launch activity's label. Priority drops to MIN
                            // while the app is in the foreground and is LOW otherwise.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NmgNotif")
                                    .setContentTitle(activityInfo.loadLabel(packageManager))
                                    .setContentText(message)       	// Set the content
                                    .setContentIntent(launchPendingIntent) // Intent to fire when notification is pressed/clicked
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setSummaryText(summaryNumberText))
                                    .setWhen(System.currentTimeMillis())
                                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                                    .setPriority(isApplicationInForeground ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_LOW)
                                    .setAutoCancel(true) // Dismiss when button pressed, or contentIntent fired.
                                    ;

                            if( actionIds != null )
                            {
                                final CharSequence[] actionDisplayNames =  extras.getCharSequenceArray("actionDisplayNames");

                                // Only as many buttons as both arrays cover are added; for
                                // example, three ids and two names give two buttons.
                                int actionLength = Math.min(actionIds.length, actionDisplayNames.length);

                                for(int i=0; i<actionLength; i++)
                                {
                                    // Each button copies the launch intent but gets its own data
                                    // URI, such as "actionId:yes". Distinct data keeps the button
                                    // PendingIntents from collapsing into one even though they
                                    // share a request code.
                                    Intent tmpIntent = new Intent(backIntent);
                                    tmpIntent.setData(Uri.parse("actionId:" + actionIds[i]));
                                    tmpIntent.putExtra("actionId", actionIds[i]);

                                    PendingIntent tmpPendingIntent = PendingIntent.getActivity(this, launchIntentRequestCode, tmpIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                                    builder.addAction(0, actionDisplayNames[i], tmpPendingIntent);
                                }
                            }
                            else if( lastNotificationHadActions ) {
                                // When the previous notification had buttons and this one has
                                // none, an action with no title and no intent is added.
                                builder.addAction(0, null, null);
                            }

                            // The small icon falls back in order: activity icon, activity logo,
                            // application icon, application logo, then the system default app
                            // icon.
                            int nSmallIconId = 0;
                            if (activityInfo.icon != 0)
                            {
                                nSmallIconId = activityInfo.icon;
                            }
                            else if (activityInfo.logo != 0)
                            {
                                nSmallIconId = activityInfo.logo;
                            }
                            else if (applicationInfo.icon != 0)
                            {
                                nSmallIconId = applicationInfo.icon;
                            }
                            else if (applicationInfo.logo != 0)
                            {
                                nSmallIconId = applicationInfo.logo;
                            }
                            else
                            {
                                nSmallIconId = android.R.drawable.sym_def_app_icon;
                            }

                            // Turn "drawable" paths into ids.
                            int nExplicitSmallIconId = resources.getIdentifier("notification_icon_small", "drawable", packageName);
                            if (nExplicitSmallIconId != 0)
                            {
                                // Found the resource id.
                                nSmallIconId = nExplicitSmallIconId;
                            }

                            builder.setSmallIcon(nSmallIconId);

                            // The large icon is optional and set only when a "notification_icon"
                            // drawable exists and decodes to a bitmap.
                            int nExplicitLargeIconId = resources.getIdentifier("notification_icon", "drawable", packageName);
                            if (nExplicitLargeIconId != 0)
                            {
                                Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, nExplicitLargeIconId);
                                if (largeIconBitmap != null)
                                {
                                    builder.setLargeIcon(largeIconBitmap);
                                }
                            }

                            if( soundFileName != null && !soundFileName.equals("default") ) {
                                builder.setSound( Uri.parse("file:///android_asset/" + soundFileName));
                            }
                            else { // Default sound
                                builder.setDefaults(Notification.DEFAULT_SOUND);
                            }

                            // build() is used from API 16 onward, and getNotification() on older
                            // releases.
                            Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? builder.build() : builder.getNotification();

                            // adding the badge number to the notification
                            if (NmgNotification.GetBadgingSupported(this)) {
								// The badge number is applied only when badging is reported as
								// supported; an absent badge passes 0.
								NmgNotification.SetBadgeNumber(this, badgeNumber);
							}

                            // Every notification shares one tag but gets a random id, so
                            // successive notifications normally stack in the tray instead of
                            // replacing each other.
                            notificationManager.notify(NmgNotificationTypes.NOTIFICATION_TAG, new Random().nextInt(), notification);
                        } catch (Exception notificationException) {
                            // A failure anywhere in resolving package or activity info, or in
                            // building the notification, is logged and nothing is posted.
                            NmgDebug.e(TAG, "Failed building notification content.", notificationException);
                        }
                    }
                }
            }
        }
    }

}
