/*
 * Exercises NmgSystem's static helpers against a Robolectric-built NmgAppStartUpNativeActivity.
 * Each test first sets device state through Robolectric shadows, such as display size and modes,
 * Wi-Fi, telephony, StatFs, secure settings, locales and build tags. It then calls one group of
 * helpers and checks what they return. setUp builds a fresh activity before every test, and
 * tearDown resets NmgSystem's static immersive-mode flag and takes the activity down, so no test
 * sees another's state.
 */
package org.nordemex.NmgSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpNativeActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemTest
{
    ActivityController<NmgAppStartUpNativeActivity> controller;
    NmgAppStartUpNativeActivity activity;

    @Before
    public void setUp()
    {
        // setup() drives the activity through create, start, resume and visible, so every test
        // begins with a live window and decor view.
        controller = Robolectric.buildActivity(NmgAppStartUpNativeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown()
    {
        // The flag lives in a static field, which outlives any activity; it is reset here so a
        // test that turned immersive mode on does not leave it on for the next test.
        ReflectionHelpers.setStaticField(NmgSystem.class, "s_immersiveModeEnabled", false);
        controller.pause().stop().destroy();
    }

    @Test
    public void storagePathsDirectoriesAndFreeSpace() throws Exception
    {
        assertEquals(activity.getFilesDir().getAbsolutePath(), NmgSystem.GetFilesDir(activity));
        String external = NmgSystem.GetExternalFilesDir(activity);
        assertTrue(new File(external).isDirectory());
        assertTrue(new File(NmgSystem.GetExternalStorageDirectory(activity)).isAbsolute());

        String saves = external + "/saves/slot1";
        assertTrue(NmgSystem.CreateDirectoryPath(saves));
        assertTrue(new File(saves).isDirectory());
        assertTrue("an existing path counts", NmgSystem.CreateDirectoryPath(saves));
        File plain = new File(saves, "save.dat");
        assertTrue(plain.createNewFile());
        assertFalse("nothing is made below a plain file", NmgSystem.CreateDirectoryPath(plain + "/sub"));

        // The arguments are total, free and available block counts for this path. The expected
        // result uses the 250 available blocks, not the 300 free ones, multiplied by the shadow's
        // block size.
        ShadowStatFs.registerStats(saves, 1000, 300, 250);
        assertEquals(250L * ShadowStatFs.BLOCK_SIZE, NmgSystem.GetAvailableBytesAt(saves));
    }

    @Test
    public void immersiveModeHidesTheBarsAgainOnResumeAndReportsTheRealSize()
    {
        // These are the three flags immersive mode must set; any other visibility bits are masked
        // off before each comparison.
        int sticky = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        View decor = activity.getWindow().getDecorView();
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Only the real height is raised to 500. The test expects GetDefaultDisplayHeight to
        // report the usable 470 until immersive mode is on, and the real 500 after that.
        shadowOf(display).setRealHeight(500);
        assertEquals(470, NmgSystem.GetDefaultDisplayHeight(activity));

        NmgSystem.EnableImmersiveMode(activity);
        // Runs whatever EnableImmersiveMode posted to the main thread, before the flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sticky, decor.getSystemUiVisibility() & sticky);
        assertEquals(500, NmgSystem.GetDefaultDisplayHeight(activity));

        // Clearing every flag and then cycling pause and resume checks that resuming applies the
        // flags again once immersive mode has been enabled.
        decor.setSystemUiVisibility(0);
        controller.pause().resume();
        assertEquals(sticky, decor.getSystemUiVisibility() & sticky);
    }

    @Test
    public void displayModesAndMetrics()
    {
        // The two modes have the same resolution and differ only in refresh rate, so the checks
        // below tell them apart by id and rate.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 1080, 2340, 59.94f), new Display.Mode(2, 1080, 2340, 120f));
        NmgSystem.NmgDisplayMode[] modes = NmgSystem.GetDefaultDisplaySupportedModes(activity);
        assertEquals(2, modes.length);
        assertEquals(2, modes[1].m_id);
        assertEquals(1080, modes[1].m_screenWidth);
        assertEquals(2340, modes[1].m_screenHeight);
        assertEquals(120f, modes[1].m_refreshRate, 0.01f);
        NmgSystem.SetPreferredDisplayModeId(activity, 2);
        // The chosen id is expected on the window's layout attributes, which is where a preferred
        // display mode is requested.
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);

        Display display = activity.getWindowManager().getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_90);
        shadowOf(display).setDensityDpi(480);
        // The expected 60 is compared as a whole number; neither the 59.94 Hz nor the 120 Hz
        // mode's rate is what is reported here.
        assertEquals(60, NmgSystem.GetDefaultDisplayRefreshRate(activity));
        assertEquals(Surface.ROTATION_90, NmgSystem.GetDefaultDisplayRotation(activity));
        assertEquals(480, NmgSystem.GetDefaultDisplayDPI(activity));
        assertEquals(320, NmgSystem.GetDefaultDisplayWidth(activity));
    }

    @Test
    public void deviceAndAppIdentity()
    {
        Application app = activity.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:1a:2b:3c:4d:5e");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Even with Wi-Fi connection info in place, the call is expected to give all zeros until
        // ACCESS_WIFI_STATE is granted on the next line.
        assertEquals("without the permission", "00:00:00:00:00:00", NmgSystem.GetDeviceWiFiMACAddress(activity));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        assertEquals("02:1a:2b:3c:4d:5e", NmgSystem.GetDeviceWiFiMACAddress(activity));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", NmgSystem.GetDeviceAndroidId(activity));

        assertEquals("no network operator", "UNKNOWN", NmgSystem.GetCarrierName(activity));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Orange");
        assertEquals("Orange", NmgSystem.GetCarrierName(activity));

        // These four values are expected to match the label, package, version name and version
        // code the app under test is built with; no shadow sets them here.
        assertEquals("Dawn of Titans", NmgSystem.GetApplicationLabel(activity));
        assertEquals("com.nordemex.dawnoftitans", NmgSystem.GetApplicationPackage(activity));
        assertEquals("1.42.0", NmgSystem.GetApplicationVersion(activity));
        assertEquals(3187594, NmgSystem.GetApplicationVersionCode(activity));
    }

    @Test
    public void threadsAndMemory()
    {
        int tid = NmgSystem.GetCurrentJavaThreadID();
        assertEquals(Process.myTid(), tid);
        NmgSystem.SetJavaThreadPriority(tid, Process.THREAD_PRIORITY_URGENT_DISPLAY);
        assertEquals(Process.THREAD_PRIORITY_URGENT_DISPLAY, NmgSystem.GetJavaThreadPriority(tid));

        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 3 GiB in bytes. The expected 3072 is that value divided by 1024 * 1024, so the call
        // reports whole mebibytes.
        info.totalMem = 3L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(3072, NmgSystem.GetDeviceTotalMemoryMegabytes(activity));
        // The host has no /system/bin/cat: the failure is caught and every entry stays 0.
        assertArrayEquals(new int[] {0, 0, 0}, NmgSystem.GetDeviceMemoryInfo(activity));
    }

    @Test
    public void metadataLanguagesAndRootCheck() throws Exception
    {
        assertEquals("NmgDawnOfTitans", NmgSystem.GetActivityMetadata("android.app.lib_name", activity));
        assertNull(NmgSystem.GetActivityMetadata("absent.key", activity));
        // Removes the application's whole meta-data bundle in the shadow package manager, so the
        // next call must cope with a null bundle, not just a missing key.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        assertNull("an application with no meta-data at all", NmgSystem.GetApplicationMetadata("absent.key", activity));

        LocaleList before = LocaleList.getDefault();
        LocaleList.setDefault(new LocaleList(Locale.CANADA_FRENCH, new Locale("es")));
        // Each locale becomes its language, an underscore and its country. Canadian French gives
        // fr_CA, while es, which has no country, gives es_ with nothing after the underscore.
        assertArrayEquals(new String[] {"fr_CA", "es_"}, NmgSystem.GetDevicePreferredLanguages(activity));
        LocaleList.setDefault(before);

        assertFalse(NmgSystem.GetIsJailbroken());
        // Build tags that include test-keys are expected to make the check report true; with the
        // default tags it reports false.
        ShadowBuild.setTags("dev-keys,test-keys");
        assertTrue(NmgSystem.GetIsJailbroken());
    }
}
