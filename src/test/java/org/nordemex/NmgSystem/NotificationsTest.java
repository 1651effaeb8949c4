/*
 * Robolectric tests of notifications. A shadow replaces the native callbacks of NmgNotification
 * and records each one in the calls list. A second shadow, on the platform job scheduler, keeps
 * every work intent that is enqueued. The helpers then deliver broadcasts on the main looper and
 * run the kept work in a fresh NmgNotificationReceiverService, which is what a real scheduler
 * would do. Tests choose whether the app looks running, and at what importance, through
 * appProcess. They then check where a notification goes: alarms, the tray, the badge count, shared
 * preferences, or a native call. The crash test also saves the default uncaught exception handler
 * and restores it afterwards.
 */
package org.nordemex.NmgSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NotificationsTest.ShadowNotification.class, NotificationsTest.ShadowJobs.class})
public class NotificationsTest
{
    // Static for the same reason as the job list: Robolectric creates the shadow instances, and
    // the tests read the results through these fields.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implements(NmgNotification.class)
    public static class ShadowNotification
    {
        @Implementation
        protected static void LocalNotificationCallback(String action, String payload, int appStatus) { calls.add("local " + action + " " + payload + " " + appStatus); }

        @Implementation
        protected static void PushNotificationCallback(String action, String payload, int appStatus) { calls.add("push " + action + " " + payload + " " + appStatus); }

        @Implementation
        protected static void SetDeviceTokenCallback(String deviceToken) { calls.add("token " + deviceToken); }
    }

    /** The host's job scheduler, keeping the work that JobIntentService enqueues (Robolectric's drops it). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl
    {
        /**
         * Static so that test helpers, and PushTest through NotificationsTest.ShadowJobs, can
         * drain it. Each test must clear it, because it outlives the test.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item)
        {
            // Any job enqueued under a different id fails the test at once, so this shadow only
            // sees the receiver service's work.
            assertEquals(NmgNotificationReceiverService.JOB_ID, job.getId());
            work.add(item.getIntent());
            // Calls the normal Robolectric behaviour as well, after the work intent has been kept.
            return super.enqueue(job, item);
        }
    }

    Application app;
    ShadowAlarmManager alarms;

    @Before
    public void setUp()
    {
        calls.clear();
        ShadowJobs.work.clear();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Sets this static field of NmgNotification back to 0, so that a value left by an earlier
        // test in the same JVM does not carry over. Tests with and without installHomeLauncher
        // expect different badge counts.
        ReflectionHelpers.setStaticField(NmgNotification.class, "s_badgingSupportedState", 0);
    }

    /** The app's process: null when it does not run, else at the given importance. */
    private void appProcess(Integer importance)
    {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // With null the process list stays empty, so the app appears not to be running at all.
        if (importance != null)
        {
            // Uses the app's own process name and pid, so a lookup of the current process finds
            // this entry with the given importance.
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getApplicationInfo().processName, Process.myPid(), null);
            info.importance = importance;
            processes.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    private void installHomeLauncher()
    {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "Home";
        // Gives the HOME intent a resolving launcher. With it, the badge count set by a
        // notification reads back through ShortcutBadger. Without it, the deviceToken test expects
        // 0.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    /** Delivers the broadcasts, then runs the enqueued work in the service as the job scheduler does. */
    private void runWork()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Copies the list and clears it before running the work. Work enqueued while the loop runs
        // stays queued for the next call and does not change the list being iterated.
        List<Intent> pending = new ArrayList<>(ShadowJobs.work);
        ShadowJobs.work.clear();
        for (Intent intent : pending)
        {
            // A fresh created service handles each intent. onHandleWork is called directly on the
            // test thread, without JobIntentService's worker.
            Robolectric.buildService(NmgNotificationReceiverService.class).create().get().onHandleWork(intent);
        }
    }

    private void fire(ScheduledAlarm alarm)
    {
        // fireAlarm sends the alarm's PendingIntent. runWork then delivers the broadcast and runs
        // whatever work it enqueued.
        alarms.fireAlarm(alarm);
        runWork();
    }

    private Set<String> alarmIds()
    {
        Set<String> ids = new HashSet<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
        {
            // Reads the id extra of the intent inside each alarm's PendingIntent. A set is used,
            // so the order of the alarms does not matter.
            ids.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"));
        }
        return ids;
    }

    private List<Notification> tray()
    {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void localNotificationsFireIntoTheTrayWithActionsAndBadgeOrToNativeWhileTheAppRuns()
    {
        installHomeLauncher();
        long now = SystemClock.elapsedRealtime(); // the shadow keeps RTC alarms on this clock
        NmgNotification.ScheduleLocalNotification(app, "{\"id\":\"quest\",\"message\":\"Your quest is done\",\"payload\":\"q1\",\"badgeNumber\":3,"
                + "\"actionIds\":[\"claim\",\"later\"],\"actionDisplayNames\":[\"Claim\",\"Later\"]}", 60f);
        NmgNotification.ScheduleLocalNotification(app, "{\"id\":\"energy\",\"message\":\"Energy is full\",\"payload\":\"e1\"}", 120f);
        assertEquals(Set.of("quest", "energy"), alarmIds());
        // The earliest alarm comes first, so this is quest at 60 s rather than energy at 120 s.
        ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // 60f seconds is 60 × 1000 = 60_000 ms after now. The one-second window allows for the
        // time spent between reading now and scheduling.
        assertTrue(first.triggerAtTime >= now + 60_000 && first.triggerAtTime < now + 61_000);

        appProcess(null);
        fire(first);
        // The app is not running, so nothing reaches native and the notification goes to the tray
        // instead.
        assertEquals(List.of(), calls);
        assertEquals(1, tray().size());
        Notification posted = tray().get(0);
        assertEquals("Your quest is done", posted.extras.getString(Notification.EXTRA_TEXT));
        // The action titles come from actionDisplayNames, in the same order as actionIds.
        assertEquals("Claim", posted.actions[0].title);
        assertEquals("Later", posted.actions[1].title);
        // Works only because installHomeLauncher ran first and setUp reset the badging state.
        assertEquals(3, ShortcutBadger.getCount(app));
        // The app never created the channel: the service makes it before posting.
        assertEquals("Game notifications", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(posted.getChannelId()).getName());
        // Two notifications were scheduled and one has fired, so one JSON should remain stored.
        assertEquals(1, app.getSharedPreferences("NmgNotification", Context.MODE_PRIVATE).getStringSet("ScheduledLocalJsons", null).size());

        appProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        fire(alarms.peekNextScheduledAlarm());
        // In the foreground the energy notification goes to native with its payload e1 instead of
        // to the tray.
        assertEquals(List.of("local Default e1 0"), calls);
    }

    @Test
    public void cancellingOneLeavesTheOthersArmedAndCancelAllLeavesNone()
    {
        // Only a Context is needed, so the activity is built but never taken through setup.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        for (String id : new String[] {"a", "b", "c"})
        {
            NmgNotification.ScheduleLocalNotification(app, "{\"id\":\"" + id + "\",\"message\":\"m\"}", 30f);
        }
        // The JSON lacks its closing brace and cannot be parsed, so no alarm is set for it.
        NmgNotification.ScheduleLocalNotification(app, "{\"id\":\"broken\"", 30f);
        assertEquals("bad JSON arms nothing", Set.of("a", "b", "c"), alarmIds());

        NmgNotification.CancelScheduledLocalNotification(activity, "a");
        assertEquals(Set.of("b", "c"), alarmIds());

        NmgNotification.CancelAllScheduledLocalNotifications(activity);
        assertEquals(Set.of(), alarmIds());
        // After cancelling all, the stored key is expected to be gone entirely, which reads as
        // null rather than an empty set.
        assertEquals(null, app.getSharedPreferences("NmgNotification", Context.MODE_PRIVATE).getStringSet("ScheduledLocalJsons", null));
    }

    @Test
    public void bootReArmsEveryScheduledNotificationAtItsTime()
    {
        NmgNotification.ScheduleLocalNotification(app, "{\"id\":\"a\",\"message\":\"m\"}", 30f);
        NmgNotification.ScheduleLocalNotification(app, "{\"id\":\"b\",\"message\":\"m\"}", 90f);
        List<Long> times = new ArrayList<>();
        // Records each trigger time and then cancels its alarm, so that only the boot handling can
        // bring the alarms back.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
        {
            times.add(alarm.triggerAtTime);
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation); // lost at reboot
        }
        assertEquals(Set.of(), alarmIds());

        // runWork delivers this broadcast and then runs the work it enqueued, which should re-arm
        // both stored notifications.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runWork();
        assertEquals(Set.of("a", "b"), alarmIds());
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
        {
            // triggerAtTime is a long, which cannot become an int, so this boxes to Long and calls
            // remove(Object). Each re-armed time must equal one recorded time, and each recorded
            // time can be matched only once.
            assertTrue(times.remove(alarm.triggerAtTime));
        }
    }

    @Test
    public void pushesReachTheTrayOrNativeAndFirebaseMessagesGroupUntilDismissed() throws Exception
    {
        installHomeLauncher();
        appProcess(null);
        // The app is not running, so this push should reach the tray and set the badge to 4.
        NmgNotification.SchedulePushNotification(app, "PN1", "Raid tonight", "", null, 4, "{\"campaign\":\"r\"}");
        runWork();
        assertEquals(1, tray().size());
        assertEquals("Raid tonight", tray().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(4, ShortcutBadger.getCount(app));

        // A content-available push to the app running in the background: native only, silently.
        appProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        NmgNotification.SchedulePushNotification(app, "PN2", "sync", "", null, 0, "{\"content-available\":\"1\"}");
        runWork();
        // With content-available set, the payload goes to native unchanged, and the tray still
        // holds only the first push.
        assertEquals(List.of("push Default {\"content-available\":\"1\"} 3"), calls);
        assertEquals(1, tray().size());

        // Firebase: two messages of one group give a summary of both, plus one entry each.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the tray so the count below includes only the group.
        manager.cancelAll();
        NmgNotification.DisplayNotification(app, "PN3", "Titans", "Guild war won", null, "guild", "p3", 1);
        NmgNotification.DisplayNotification(app, "PN4", "Titans", "Guild chest open", null, "guild", "p4", 1);
        // The summary is posted under the hash of the group name.
        Notification summary = shadowOf(manager).getNotification("guild".hashCode());
        assertEquals("2 messages", summary.extras.getString(Notification.EXTRA_TITLE_BIG));
        // Three entries: one summary plus one for each message.
        assertEquals(3, tray().size());

        // Sends PN3's delete intent, as a user swipe would. After the looper runs, PN3 no longer
        // counts, so adding PN5 still gives 2 messages: PN4 and PN5.
        shadowOf(manager).getNotification("PN3".hashCode()).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        NmgNotification.DisplayNotification(app, "PN5", "Titans", "Guild level up", null, "guild", "p5", 1);
        assertEquals("2 messages", shadowOf(manager).getNotification("guild".hashCode()).extras.getString(Notification.EXTRA_TITLE_BIG));

        calls.clear();
        appProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        NmgNotification.DisplayNotification(app, "PN6", "Titans", "Hello", null, "guild", "p6", 1);
        // In the foreground, DisplayNotification gives the payload to native instead of posting
        // it.
        assertEquals(List.of("push Default p6 1"), calls);
    }

    @Test
    public void deviceTokenGoesToNativeAndBadgeReadsZeroWithoutLauncherSupport()
    {
        NmgNotification.SetDeviceToken("tok-1");
        assertEquals(List.of("token tok-1"), calls);
        NmgNotification.SetBadgeNumber(app, 5);
        // No launcher was installed, and setUp reset the badging state, so the badge set above
        // reads back as 0.
        assertEquals(0, NmgNotification.GetBadgeNumber(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialise is expected to create the NmgNotif channel with its description.
        NmgNotification.Initialise(activity);
        android.app.NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("NmgNotif");
        assertEquals("Reminders and messages from the game", channel.getDescription());
    }

    @Test
    public void crashIsPassedOnAndItsReportPostsANotificationOpeningTheErrorReport() throws Exception
    {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // This handler is installed before the reporter is made, so the reporter finds it and
        // passes crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try
        {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            NmgErrorReporter reporter = new NmgErrorReporter(activity);
            assertSame(reporter, Thread.getDefaultUncaughtExceptionHandler());
            RuntimeException crash = new RuntimeException("boom");
            // The crash goes to the handler that was in place before, and only once.
            reporter.ThrowUncaughtException(crash);
            assertEquals(List.of(crash), passedOn);

            // A start without a report posts nothing.
            Robolectric.buildService(NmgErrorReporterService.class, new Intent()).create().startCommand(0, 1);
            assertEquals(Set.of(), alarmIds());

            appProcess(null);
            assertTrue(NmgErrorReporter.RequestCrashReport(activity, crash));
            // RequestCrashReport only starts the service. The started intent is taken here and run
            // by hand.
            Intent started = shadowOf(activity).getNextStartedService();
            Robolectric.buildService(NmgErrorReporterService.class, started).create().startCommand(0, 1);
            // The alarm's id extra names the reporter service.
            assertEquals(Set.of("NmgErrorReporterService"), alarmIds());
            // The app is not running, so firing the alarm posts the crash notification to the
            // tray.
            fire(alarms.peekNextScheduledAlarm());

            Notification posted = tray().get(0);
            assertEquals("Fatal error occurred.", posted.extras.getString(Notification.EXTRA_TEXT));
            // The content intent opens the system error report, which carries the crash's message.
            Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals(Intent.ACTION_APP_ERROR, opens.getAction());
            assertEquals("boom", ((android.app.ApplicationErrorReport) opens.getParcelableExtra(Intent.EXTRA_BUG_REPORT)).crashInfo.exceptionMessage);
        }
        finally
        {
            // Restored even when an assert fails, so later tests keep the JVM's own handler.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
