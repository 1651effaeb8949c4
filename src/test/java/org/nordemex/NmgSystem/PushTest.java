/*
 * Robolectric tests of push registration and delivery through GCM, Firebase and Amazon ADM. setUp
 * makes the app look cached and launches the start-up activity, so pushes are routed to the tray.
 * The only native call shadowed is SetDeviceTokenCallback, and tokens are read back from the calls
 * list with lastToken. runStartedServices plays out the chain of services that a registration or
 * broadcast starts. tray() runs the notification work kept by NotificationsTest.ShadowJobs and
 * returns the texts posted. That shadow's list is static, so it is cleared here as well.
 */
package org.nordemex.NmgSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpNativeActivity;
import org.nordemex.NmgPlatformServices.NmgFirebaseMessagingService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
// NotificationsTest.ShadowJobs keeps the work that JobIntentService enqueues.
@Config(shadows = {PushTest.ShadowNotification.class, NotificationsTest.ShadowJobs.class})
public class PushTest
{
    // Static so the shadow, which Robolectric creates, can record into it.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implements(NmgNotification.class)
    public static class ShadowNotification
    {
        @Implementation
        protected static void SetDeviceTokenCallback(String deviceToken) { calls.add("token " + deviceToken); }
    }

    private Application app;
    private ActivityController<NmgAppStartUpNativeActivity> controller;
    private Activity activity;

    @Before
    public void setUp()
    {
        calls.clear();
        // The list lives in NotificationsTest and is shared across test classes, so it must be
        // emptied here too.
        NotificationsTest.ShadowJobs.work.clear();
        app = RuntimeEnvironment.getApplication();
        // The app runs in the background: pushes go to the tray.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getApplicationInfo().processName, android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        controller = Robolectric.buildActivity(NmgAppStartUpNativeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown()
    {
        // controller is always set in setUp, so no null check is needed.
        controller.pause().stop().destroy();
    }

    /** Runs the main looper, then each service started meanwhile, as Android would. */
    private void runStartedServices() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps going until no started service remains, because a service run here may start
        // another one.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
        {
            // Finds the service class from the intent's component, then creates it and delivers
            // the start command.
            Service service = Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                    .create().startCommand(0, 1).get();
            if (service instanceof IntentService)
            {
                // An IntentService handles intents on its own worker looper, so that looper is
                // idled to run onHandleIntent.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            // Runs anything the service posted back to the main thread before the next service is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the enqueued notification work as the job scheduler does; returns the tray's texts. */
    private List<String> tray()
    {
        // Iterates over a copy, then clears the list, so the same work is never run twice by later
        // calls.
        for (Intent work : new ArrayList<>(NotificationsTest.ShadowJobs.work))
        {
            Robolectric.buildService(NmgNotificationReceiverService.class).create().get().onHandleWork(work);
        }
        NotificationsTest.ShadowJobs.work.clear();
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
        {
            // String.valueOf turns a missing text into the string "null", which the Firebase test
            // expects for a notification without text.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    private String lastToken()
    {
        String last = calls.get(calls.size() - 1);
        // Fails with the actual last entry when the most recent call is not a token.
        assertTrue(last, last.startsWith("token "));
        return last.substring("token ".length());
    }

    @Test
    public void gcmRegistersWithPlayServicesAndAMessageBecomesANotification() throws Exception
    {
        // Without the Play services package, Initialise fails, and the Register that follows
        // yields no token.
        assertFalse("no Play services", NmgMarketplaceGooglePlayNotifications.Initialise(activity));
        NmgMarketplaceGooglePlayNotifications.Register();
        runStartedServices();
        assertEquals(List.of(), calls);

        MarketplaceTest.installPlayServices();
        assertTrue(NmgMarketplaceGooglePlayNotifications.Initialise(activity));
        NmgMarketplaceGooglePlayNotifications.Register();
        runStartedServices();
        String token = lastToken();
        // Unregistering reports an empty token, which is the middle entry expected below.
        NmgMarketplaceGooglePlayNotifications.Unregister();
        runStartedServices();
        NmgMarketplaceGooglePlayNotifications.Register();
        runStartedServices();
        assertEquals(List.of("token " + token, "token ", "token " + lastToken()), calls);
        // The token after the second Register must differ from the first one.
        assertNotEquals("a new registration after unregister", token, lastToken());
        NmgMarketplaceGooglePlayNotifications.Deinitialise();

        // Addressed to the app's own package and category, so its GCM receiver takes the message.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("payload", "{\"android\":{\"alert\":\"Your titan is ready\",\"badge\":2}}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the alert text reaches the tray. The badge value is not checked.
        assertEquals(List.of("Your titan is ready"), tray());
    }

    @Test
    public void firebaseRegistersWithPlayServicesAndMessagesBecomeNotifications() throws Exception
    {
        assertFalse("no Play services", org.nordemex.NmgPlatformServices.NmgMarketplaceGooglePlayNotifications.Initialise(activity));
        MarketplaceTest.installPlayServices();
        assertTrue(org.nordemex.NmgPlatformServices.NmgMarketplaceGooglePlayNotifications.Initialise(activity));
        org.nordemex.NmgPlatformServices.NmgMarketplaceGooglePlayNotifications.Register();
        shadowOf(Looper.getMainLooper()).idle();
        // The token handed to native must equal the one the Firebase instance id reports.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), lastToken());
        org.nordemex.NmgPlatformServices.NmgMarketplaceGooglePlayNotifications.Deinitialise();

        // A new-token intent passes its token straight to native, with no looper run needed.
        Robolectric.buildService(NmgFirebaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-2"))
                .create().startCommand(0, 1);
        assertEquals("fcm-2", lastToken());

        Robolectric.buildService(NmgFirebaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", "1234").putExtra("payload", "{\"android\":{\"alert\":\"Guild war won\"}}")).create().startCommand(0, 1);
        Robolectric.buildService(NmgFirebaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", "1234").putExtra("origin", "helpshift").putExtra("alert", "Support replied")).create().startCommand(0, 1);
        Robolectric.buildService(NmgFirebaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", "1234").putExtra("payload", "{\"android\":{\"subject\":\"No alert\"}}")).create().startCommand(0, 1);
        List<String> tray = tray();
        // Sorted because the tray's order is not fixed.
        Collections.sort(tray);
        // A payload without an alert shows nothing; the text-less one is Helpshift's group summary.
        assertEquals(List.of("Guild war won", "Support replied", "null"), tray);
    }

    @Test
    public void admRegistersAndAMessageBecomesANotificationUnlessItLacksItsKey() throws Exception
    {
        assertTrue(NmgMarketplaceAmazonNotifications.Initialise(activity));
        // Initialise succeeds without Play services, and the services it starts report a token.
        runStartedServices();
        String token = lastToken();
        NmgMarketplaceAmazonNotifications.Register();
        // Register hands the kept id on again, without starting any service.
        assertEquals("the kept id is handed on", List.of("token " + token, "token " + token), calls);

        Intent message = new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", "Raid \"tonight\"").putExtra("badgeNumber", "3").putExtra("adm_message_md5", "bad checksum");
        // Only this copy carries the key. The copy sent next has no key and should be dropped.
        app.sendBroadcast(new Intent(message).putExtra("key", "k1"));
        app.sendBroadcast(message);
        runStartedServices();
        // The first work item carries the message fields as JSON, and the quotes in the message
        // come through unchanged.
        assertEquals("the fields reach native as JSON", "Raid \"tonight\"",
                new JSONObject(NotificationsTest.ShadowJobs.work.get(0).getStringExtra("pushNotificationsData")).getString("message"));
        // The bad checksum does not stop the keyed message, so exactly one text reaches the tray.
        assertEquals("a bad checksum is only logged; no key, no message", List.of("Raid \"tonight\""), tray());
        NmgMarketplaceAmazonNotifications.Deinitialise();
    }
}
