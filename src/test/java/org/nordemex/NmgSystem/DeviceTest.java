/*
 * Exercises NmgDevice, NmgPermissions, NmgContactList and NmgPopupView inside a Robolectric
 * activity. The static callbacks they make into the engine are shadowed so they record text in the
 * shared calls list. setUp adds an accelerometer before the activity starts, initialises the
 * device and answers the permission request that leaves pending with two denials, so each test
 * begins with that request consumed. Two ContentProviders defined here supply data: Contacts
 * serves one contact with two phone numbers and a postal address, and Config returns a cursor
 * whose extras hold one command-line argument, or throws when refuse is set.
 */
package org.nordemex.NmgSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpNativeActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceTest.ShadowDevice.class, DeviceTest.ShadowPermissions.class})
public class DeviceTest
{
    // The list is synchronized, so entries added from any thread are kept. setUp clears it for
    // every test.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implements(NmgDevice.class)
    public static class ShadowDevice
    {
        @Implementation
        protected static void OrientationChangedCallback() { calls.add("orientation"); }

        @Implementation
        protected static void AppSettingsCallback() { calls.add("settings"); }

        /**
         * The three values are joined by spaces, so an empty value leaves a trailing space, as in
         * the expected string "contact 2 0 ".
         */
        @Implementation
        protected static void ContactListResultCallback(int result, int kind, String value) { calls.add("contact " + result + " " + kind + " " + value); }
    }

    @Implements(NmgPermissions.class)
    public static class ShadowPermissions
    {
        @Implementation
        protected static void RequestCompleted(long response, String[] permissions, int[] results) { calls.add("completed " + response + " " + permissions.length); }
    }

    /** Robolectric has no contacts provider: one contact with two phone numbers and an address, no email. */
    public static class Contacts extends ContentProvider
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
        {
            // For a data query, the last path segment names the kind (phones or postals) and
            // args[0] holds the contact id.
            String kind = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
            // A first segment of "contacts" is a lookup of the contact itself. It returns id and
            // display name only for id 7, and an empty cursor otherwise.
            if (uri.getPathSegments().get(0).equals("contacts"))
            {
                MatrixCursor contact = new MatrixCursor(new String[] {"_id", "display_name"});
                if (kind.equals("7")) contact.addRow(new Object[] {7, "Ada Lovelace"});
                return contact;
            }
            MatrixCursor data = new MatrixCursor(new String[] {"contact_id", "data1"});
            String[][] rows = {{"phones", "+44 20 7946 0000"}, {"phones", "+44 7700 900123"}, {"postals", "12 St James's Square, London"}};
            for (String[] row : rows)
            {
                // A row is returned only when its kind matches and the contact id is 7. The phones
                // query therefore yields two rows, and any other kind yields none.
                if (row[0].equals(kind) && args[0].equals("7")) data.addRow(new Object[] {7, row[1]});
            }
            return data;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The companion config app: its extras are the command line; a refusing one throws. */
    public static class Config extends Contacts
    {
        /**
         * Static, so the test can switch the behaviour of the provider instance that Robolectric
         * creates.
         */
        static boolean refuse;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
        {
            if (refuse) throw new SecurityException("Permission Denial");
            Bundle extras = new Bundle();
            // The argument value is built from the URI's last segment plus "@local", so the
            // assertion shows which package name the caller put into the URI.
            extras.putString("server", uri.getLastPathSegment() + "@local");
            // The cursor has no columns or rows; all its data travels in the extras bundle.
            MatrixCursor cursor = new MatrixCursor(new String[0]);
            cursor.setExtras(extras);
            return cursor;
        }
    }

    ActivityController<NmgAppStartUpNativeActivity> controller;
    NmgAppStartUpNativeActivity activity;
    NmgDevice device;

    @Before
    public void setUp()
    {
        calls.clear();
        // Added to the application's SensorManager before the activity is built, so
        // getDefaultSensor finds an accelerometer later in the tests.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller = Robolectric.buildActivity(NmgAppStartUpNativeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        device = new NmgDevice();
        device.Initialise(activity);
        // Initialise leaves a permission request pending as an activity started for a result.
        // Answering it here empties that queue, so later lookups see only what each test starts.
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
    }

    @After
    public void tearDown()
    {
        device.Deinitialise();
        controller.pause().stop().destroy();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the pending permission request as the system's permission screen does. */
    private void answerPermissions(int... grants)
    {
        // Reads back the permission names the pending request carried and returns them, paired by
        // position with the given grant codes, in the extras the system permission screen uses.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants));
    }

    private void returnResult(int resultCode, Intent data)
    {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the oldest activity started for a result and replies to it with the given code and
        // data.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
    }

    @Test
    public void batteryAndOrientationReachTheEngine()
    {
        // Before any battery broadcast arrives, the level reads 1.0.
        assertEquals(1.0f, device.GetBatteryLevel(), 0f);
        // Level 45 on a scale of 100 gives 0.45. A discharging status with USB plugged in is
        // reported as state 2.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100)
                .putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB));
        idle();
        assertEquals(0.45f, device.GetBatteryLevel(), 0.0001f);
        assertEquals("discharging while plugged in counts as charging", 2, device.GetBatteryState());
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", BatteryManager.BATTERY_STATUS_FULL));
        idle();
        assertEquals(3, device.GetBatteryState());
        assertEquals("a broadcast without a level keeps it", 0.45f, device.GetBatteryLevel(), 0.0001f);

        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity entirely on z (the device lying flat) raises no callback. Moving it onto x
        // raises exactly one orientation callback.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.8f}).build());
        assertEquals("lying flat is no orientation", List.of(), calls);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0f, 0f}).build());
        assertEquals(List.of("orientation"), calls);
    }

    @Test
    public void installTimeTabletBrowserSettingsAndVibrate() throws Exception
    {
        // The install time is set in milliseconds. 1_700_000_000_999 comes back as 1_700_000_000,
        // so whole seconds are kept and the remainder is dropped.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).firstInstallTime = 1_700_000_000_999L;
        assertEquals(1_700_000_000L, device.GetAppFirstInstallTime());
        assertFalse(device.GetIsDeviceTablet());
        // Qualifiers of 800 by 1280 dp switch GetIsDeviceTablet to true; the default configuration
        // gives false.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        assertTrue(device.GetIsDeviceTablet());

        // The URL is opened for a result, so it appears in the for-result queue. It is answered
        // with a cancel so that it is gone before the settings intent is peeked.
        assertTrue(device.DisplayBrowserClient("https://example.com/news"));
        assertEquals("https://example.com/news", shadowOf(activity).peekNextStartedActivityForResult().intent.getDataString());
        returnResult(Activity.RESULT_CANCELED, null);
        // The settings screen targets this app's package. Any result from it, here a cancel,
        // raises AppSettingsCallback exactly once.
        device.DisplayAppSettingsScreen();
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.nordemex.dawnoftitans", settings.getDataString());
        returnResult(Activity.RESULT_CANCELED, null);
        assertEquals(List.of("settings"), calls);

        // With checkActivities on, Robolectric throws when an intent resolves to no activity.
        // DisplayBrowserClient reports that case as false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse("no app opens the URL", device.DisplayBrowserClient("nmg-unknown://x"));

        // The shadow Vibrator shows a vibration of 400 ms.
        device.Vibrate();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void commandLineArgsFromTheCompanionAppAndTheErrorPopup()
    {
        // refuse is static, so it is set at the start rather than left to a previous test's value.
        Config.refuse = false;
        // Registered under the authority that GetCommandLineArgs queries. The single Arg is read
        // from the cursor's extras: key "server" becomes Command, and its value becomes Arg.
        Robolectric.setupContentProvider(Config.class, "org.nordemex.configapp.config");
        List<NmgDevice.Arg> args = device.GetCommandLineArgs();
        assertEquals(1, args.size());
        assertEquals("server", args.get(0).Command);
        assertEquals("com.nordemex.dawnoftitans@local", args.get(0).Arg);

        // When the provider throws, the list is empty and an error popup is posted, which shows
        // only after idling.
        Config.refuse = true;
        assertEquals(0, device.GetCommandLineArgs().size());
        idle();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals("Error", shadowOf(popup).getTitle().toString());
        assertEquals("Failed to retrieve Commandline from companion app, is it up to date?", shadowOf(popup).getMessage().toString());
        assertEquals(View.VISIBLE, popup.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals("an empty label leaves its button out", View.GONE, popup.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // Passing a third label fills the neutral button.
        NmgPopupView.displayPopupView(activity, "Update", "A new version is ready.", "Update", "Later", "Details");
        idle();
        assertEquals("Details", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void permissionsAreQueriedRequestedAndAnsweredOnce()
    {
        // Initialise and Deinitialise bracket the test in try/finally. Deinitialise answers every
        // request still pending, which is what the last two assertions check.
        NmgPermissions.Initialise();
        List<String> results = new ArrayList<>();
        NmgPermissions.PermissionResultListener listener = (code, permissions, grants) ->
                results.add(permissions.length == 0 ? "none" : permissions[0] + "=" + grants[0]);
        try
        {
            // CAMERA is first reported as not granted, then as granted once the shadow application
            // grants it.
            assertFalse(NmgPermissions.QueryPermission(activity, Manifest.permission.CAMERA));
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            assertTrue(NmgPermissions.QueryPermission(activity, Manifest.permission.CAMERA));
            NmgPermissions.RequestPermission(activity, Manifest.permission.CAMERA, listener);
            assertEquals("granted already: answered at once", List.of("android.permission.CAMERA=0"), results);

            // RECORD_AUDIO is not granted, so this sends a real request to the permission screen.
            NmgPermissions.RequestPermission(activity, Manifest.permission.RECORD_AUDIO, listener);
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // The listener receives the screen's single denial, -1. The later
            // onRequestPermissionsResult with a grant adds nothing, so each request is answered
            // only once.
            answerPermissions(PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals(List.of("android.permission.CAMERA=0", "android.permission.RECORD_AUDIO=-1"), results);

            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
            // ShouldShowRequestPermissionRationale is reached through reflection. It follows the
            // rationale flag set on the shadow package manager.
            assertTrue((Boolean) ReflectionHelpers.callStaticMethod(NmgPermissions.class, "ShouldShowRequestPermissionRationale",
                    ClassParameter.from(Activity.class, activity), ClassParameter.from(String.class, Manifest.permission.RECORD_AUDIO)));

            // Both the raw request with response code 77 and the ACCESS_FINE_LOCATION request are
            // left unanswered. Deinitialise answers the first through RequestCompleted with 77 and
            // no permissions, and the second through the listener with an empty array, recorded as
            // "none".
            ReflectionHelpers.callStaticMethod(NmgPermissions.class, "RequestPermissions", ClassParameter.from(Activity.class, activity),
                    ClassParameter.from(String[].class, new String[] {Manifest.permission.READ_CONTACTS}), ClassParameter.from(long.class, 77L));
            NmgPermissions.RequestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, listener);
        }
        finally
        {
            NmgPermissions.Deinitialise();
        }
        assertEquals("pending requests are answered empty", List.of("completed 77 0"), calls);
        assertEquals("none", results.get(results.size() - 1));
    }

    @Test
    public void contactListPicksAPhoneNumberOfTheChosenContact()
    {
        // Without READ_CONTACTS, Display reports result 2 with kind 0 and an empty value at once,
        // and starts no picker.
        NmgContactList.Display(activity, 2);
        assertEquals("without READ_CONTACTS", List.of("contact 2 0 "), calls);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        calls.clear();
        // The contacts provider is registered and the permission granted before the picker is
        // opened, so the later pick can be resolved.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        NmgContactList.Display(activity, 2);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        // Picking contact 7 opens a dialog titled with the contact's name that lists its two phone
        // numbers, so kind 2 selects phone numbers here.
        returnResult(Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        AlertDialog fields = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ada Lovelace", shadowOf(fields).getTitle().toString());
        ListView list = fields.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Clicking position 1 reports result 3, kind 2 and the second number. The "contact 1 0 "
        // entry before it was recorded when the pick came back.
        list.performItemClick(list, 1, 1);
        assertEquals(List.of("contact 1 0 ", "contact 3 2 +44 7700 900123"), calls);

        calls.clear();
        // Kind 1 finds no rows for contact 7, so "contact 2 0 " follows the pick's "contact 1 0 ".
        // A cancelled picker for kind 3 also reports "contact 2 0 ".
        NmgContactList.Display(activity, 1);
        returnResult(Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        NmgContactList.Display(activity, 3);
        returnResult(Activity.RESULT_CANCELED, null);
        assertEquals("no email, then a cancelled picker", List.of("contact 1 0 ", "contact 2 0 ", "contact 2 0 "), calls);
    }
}
