/*
 * Gives callers static helpers that query or adjust the Android device, the display, the
 * application and the current process, and return plain values such as paths, sizes, strings and
 * small arrays. The class initializer calls onNativeInit as the class loads, before any helper can
 * run. Immersive mode relies on one shared static flag: EnableImmersiveMode sets it,
 * SetImmersiveStickyIfNeeded checks it before touching the window, and the display width and
 * height getters read it to choose between real and usable size. Most failures are logged and
 * turned into fallback values such as null, -1, zeros or fixed strings instead of being thrown.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.LocaleList;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NmgSystem
{
	private static final native void onNativeInit();

	/**
	 * Holds one display mode. On API 23 and up, width and height are the mode's physical pixels;
	 * below that they come from the display size getters.
	 */
	public static class NmgDisplayMode
	{
		public int m_id;
		public int m_screenWidth;
		public int m_screenHeight;
		public float m_refreshRate;
	}

	static {
		// Runs during class initialization, so it completes before any static method of this class
		// executes.
		onNativeInit();
	}
	
	private static final String TAG = "NmgSystem";
	
	/**
	 * Returns the absolute path of the app's internal files directory, or null when none is
	 * available or the call throws. Either failure is logged.
	 */
	public static String GetFilesDir(Context context) {
		String res = null;
		try{
			File ExternalIntFile = context.getFilesDir();
			if (ExternalIntFile != null) res = ExternalIntFile.getAbsolutePath();
			else NmgDebug.w(TAG, "No internal files directory available.");
		} catch (Exception e) {
			NmgDebug.e(TAG, "GetFilesDir failed with exception.", e);
		}
		return res;
	}
	
	public static String GetExternalFilesDir(Context context) {
		String res = null;
		try{
			// Passing null asks for the root of the app-specific external files directory rather
			// than a typed subdirectory such as pictures.
			File ExternalExtFile = context.getExternalFilesDir(null);
			if (ExternalExtFile != null) res = ExternalExtFile.getAbsolutePath();
			else NmgDebug.w(TAG, "No external files directory available.");
		} catch (Exception e) {
			NmgDebug.e(TAG, "GetExternalFilesDir failed with exception.", e);
		}
		return res;
	}
	
	/**
	 * No try block guards this call, unlike the two getters above. A null result from Environment
	 * is logged and returned as null.
	 */
	public static String GetExternalStorageDirectory(Context context) {
		File ExternalStorageFile = Environment.getExternalStorageDirectory();
		if (ExternalStorageFile != null) return ExternalStorageFile.getAbsolutePath();
		else NmgDebug.w(TAG, "No external storage directory available.");
		return null;
	}

	/**
	 * Creates the directory with any missing parents, then sets owner read and write permission.
	 * The result only reports whether the path exists afterwards, not whether it is a directory.
	 */
	public static boolean CreateDirectoryPath(String path) {
		File f = new File(path);
		if (!f.exists()) {
			if (!f.mkdirs())
				NmgDebug.v(TAG, "Failed to create: " + path + " (path does not exist)");
			else if (!f.isDirectory())
				NmgDebug.v(TAG, "Failed to create: " + path + " (path is not a directory)");
		}
		if (f.exists()) {
			f.setReadable(true);
			f.setWritable(true);
		}

		return f.exists();
	}

	/**
	 * Returns the bytes available to the app on the file system holding path. Returns -1 if StatFs
	 * throws, for example for a path that does not exist.
	 */
	public static long GetAvailableBytesAt(final String path) {
		try {
			StatFs fs = new StatFs(path);
			// API 18 added a 64-bit byte getter. Older releases only report int block counts, so
			// the product is computed by hand below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return fs.getAvailableBytes();
			}
			else {
				long availableBlocks = fs.getAvailableBlocks();

				// A count above 2^31-1 arrives negative after widening, and the mask reads it as
				// unsigned. For example, -1 becomes 4294967295 blocks.
				if (availableBlocks < 0) {
					availableBlocks = availableBlocks & 0xffffffffL;
				}

				// The int block size is widened by the long multiplication, so 1,000,000 blocks of
				// 4096 bytes gives 4,096,000,000 without overflow.
				return availableBlocks * fs.getBlockSize();
			}
		}
		catch(Exception e)
		{
			NmgDebug.e(TAG, "Exception while getting available size.", e);
		}

		return -1;
	}

	/**
	 * EnableImmersiveMode sets this, and nothing in this class clears it. It also decides whether
	 * the display size getters include the system bar areas.
	 */
	public static boolean s_immersiveModeEnabled = false;

	/**
	 * Reapplies the full-screen flags to the decor view when they differ. It is called by the
	 * timer, the visibility listener and EnableImmersiveMode, often from threads other than the UI
	 * thread.
	 */
	static void SetImmersiveStickyIfNeeded(final Activity activity) {

		// Abort immediately if immersive mode wasn't requested
		if (!s_immersiveModeEnabled) {
			return;
		}

		// Ensure we execute on the UI thread
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			// Make sure we do this on the UI thread
			activity.runOnUiThread(() -> SetImmersiveStickyIfNeeded(activity));
			// The reposted call checks the thread again and then runs on the UI thread, the only
			// thread allowed to change view flags.
			return;
		}

		try {

			int immersiveModeFlags = 0;
			Window window = activity.getWindow();
			View decorView = window.getDecorView();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				// KITKAT and later has explicit immersive sticky mode
				immersiveModeFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // LAYOUT_STABLE and LAYOUT_HIDE_NAVIGATION are needed when HIDE_NAVIGATION is on
									| View.SYSTEM_UI_FLAG_FULLSCREEN // Hide the status bar
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			else
			{
				// Prior to KITKAT there is no immersive sticky flag
				immersiveModeFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_FULLSCREEN; // Hide the status bar
			}

			// Only modify immersive mode flags if needed
			if (decorView.getSystemUiVisibility() != immersiveModeFlags)
			{
				// The window attributes are written back only when translucent navigation is not
				// already set. Below KITKAT the flag is not added, but the attributes are still
				// reapplied.
				final WindowManager.LayoutParams winParams = window.getAttributes();
				if ((winParams.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) == 0) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
					}
					window.setAttributes(winParams);
				}

				// The comparison is against the whole flag set, so one extra or missing bit
				// triggers a reapply. This includes bits cleared when the user swipes the bars in.
				decorView.setSystemUiVisibility(immersiveModeFlags);
			}

		} catch (Exception e) {
			NmgDebug.e(TAG, "Failed trying configure immersive window modes.", e);
		}
	}

	/**
	 * Does nothing below KITKAT. The first call sets the flag and installs the timer and the
	 * listener for that activity. Later calls, even for another activity, only reapply the flags
	 * once.
	 */
	public static void EnableImmersiveMode(final Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			if (s_immersiveModeEnabled) {
				SetImmersiveStickyIfNeeded(activity);
				return;
			}

			s_immersiveModeEnabled = true;

			// Periodically ensure our window settings aren't modified externally
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					SetImmersiveStickyIfNeeded(activity);
				}
			}, 0, 1000);

			// Also observe system UI visibility changes so immersive mode is restored when lost
			activity.runOnUiThread(() -> activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
					visibility -> SetImmersiveStickyIfNeeded(activity)));
		}
	}

	/**
	 * On API 23 and up, copies and logs each platform mode's id, physical size and refresh rate.
	 * Older releases get a single mode built from the current size and refresh rate.
	 */
	public static NmgDisplayMode[] GetDefaultDisplaySupportedModes(final Activity activity) {
		Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
		NmgDisplayMode[] modes;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			android.view.Display.Mode[] displayModes = defaultDisplay.getSupportedModes();
			modes = new NmgDisplayMode[displayModes.length];
			for (int i=0; i<displayModes.length; i++) {
				NmgDebug.v(TAG, "Display Mode " + i + " id: " + displayModes[i].getModeId() + " " + displayModes[i].getPhysicalWidth() + "x" + displayModes[i].getPhysicalHeight() + " refreshrate: " + displayModes[i].getRefreshRate());
				NmgDebug.v(TAG, displayModes[i].toString());
				modes[i] = new NmgDisplayMode();
				modes[i].m_id = displayModes[i].getModeId();
				modes[i].m_screenWidth = displayModes[i].getPhysicalWidth();
				modes[i].m_screenHeight = displayModes[i].getPhysicalHeight();
				modes[i].m_refreshRate = displayModes[i].getRefreshRate();
			}
		} else {
			modes = new NmgDisplayMode[1];
			modes[0] = new NmgDisplayMode();
			// Id 0 here has no platform mode behind it, and SetPreferredDisplayModeId does nothing
			// on these releases.
			modes[0].m_id = 0;
			// Size follows s_immersiveModeEnabled, so it may exclude the system bar areas.
			modes[0].m_screenWidth = GetDefaultDisplayWidth(activity);
			modes[0].m_screenHeight = GetDefaultDisplayHeight(activity);
			modes[0].m_refreshRate = defaultDisplay.getRefreshRate();
		}

		return modes;
	}

	/**
	 * Asks the window for a mode id taken from GetDefaultDisplaySupportedModes by setting
	 * preferredDisplayModeId. Does nothing below API 23 and hops to the UI thread first.
	 */
	public static void SetPreferredDisplayModeId(final Activity activity, final int modeId) {

		// Ensure we execute on the UI thread
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			// Make sure we do this on the UI thread
			activity.runOnUiThread(() -> SetPreferredDisplayModeId(activity, modeId));
			return;
		}

		Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				// Get current layout parameters
				WindowManager.LayoutParams params = activity.getWindow().getAttributes();
				params.preferredDisplayModeId = modeId;
				// Apply new window parameters
				activity.getWindow().setAttributes(params);
				NmgDebug.v(TAG, "New display mode id: " + defaultDisplay.getMode().getModeId());
			} catch (Throwable t) {
				NmgDebug.w(TAG, "Unable to set preferred display mode id", t);
			}
		}
	}

	/**
	 * getRealSize covers the whole panel including the system bar areas, while getSize gives the
	 * area normally available to the app. With the bars hidden, the real size is what the app
	 * draws into.
	 */
	public static int GetDefaultDisplayWidth(final Activity activity)
	{
		Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		if (s_immersiveModeEnabled) {
			defaultDisplay.getRealSize(size);
		} else {
			defaultDisplay.getSize(size);
		}
		return size.x;
	}

	public static int GetDefaultDisplayHeight(final Activity activity)
	{
		Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		if (s_immersiveModeEnabled) {
			defaultDisplay.getRealSize(size);
		} else {
			defaultDisplay.getSize(size);
		}
		return size.y;
	}

	/**
	 * The cast truncates the float rate, so 59.94 Hz becomes 59.
	 */
	public static int GetDefaultDisplayRefreshRate(final Activity activity)
	{
		Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
		return (int)defaultDisplay.getRefreshRate();
	}

	/**
	 * Returns a Surface.ROTATION_* constant from 0 to 3, not degrees.
	 */
	public static int GetDefaultDisplayRotation(final Activity activity) {
		Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
		return defaultDisplay.getRotation();
	}

	public static int GetDefaultDisplayDPI(final Activity activity) {
		Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		defaultDisplay.getMetrics(metrics);
		return metrics.densityDpi;
	}

	/**
	 * Returns the Wi-Fi MAC address. If the permission, the service, the connection info or the
	 * address is missing, it returns the fixed fallback string instead.
	 */
	public static String GetDeviceWiFiMACAddress(Context context) {
		String res = null;
		if (NmgPermissions.QueryPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
			WifiManager wifiman = (WifiManager )(context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
			if (wifiman != null) {
				WifiInfo wifiInfo = wifiman.getConnectionInfo();
				if (wifiInfo != null) {
					String macAddr = wifiInfo.getMacAddress();
					if (macAddr != null)
						res = macAddr;
				}
			}
		}

		if (res == null) {
			NmgDebug.w(TAG, "GetDeviceWiFiMACAddress failed. No WiFi capability, or missing ACCESS_WIFI_STATE permission.");
			res = "00:00:00:00:00:00";
		}

		return res;
	}

	public static String GetDeviceAndroidId(Context context) {
		return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String GetDeviceSerial()
	{
		return android.os.Build.SERIAL;
	}

	/**
	 * A SecurityException, a null name and an empty name all lead to "UNKNOWN", so this method
	 * never returns null or an empty string.
	 */
	public static String GetCarrierName(Context context) {
		String res = null;
		TelephonyManager telephonyManager = (TelephonyManager)(context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
		if (telephonyManager != null) {
			try {
				res = telephonyManager.getNetworkOperatorName();
			} catch (SecurityException e) {
				NmgDebug.e(TAG, "getNetworkOperatorName failed. Application requires READ_PHONE_STATE permission.");
			}
		}
		if (res == null || res.isEmpty()) {
			NmgDebug.w(TAG, "GetCarrierName failed. No telephony capability or no connection to cellular network.");
			res = "UNKNOWN";
		}
		return res;
	}
	
	public static String GetApplicationLabel(final Context context) {
		return (context.getApplicationInfo().loadLabel(context.getPackageManager())).toString();
	}
	
	public static String GetApplicationPackage(Context context) {
		return context.getApplicationContext().getPackageName();
	}

	/**
	 * Falls back to "0.0" when the package manager cannot find the app's own package.
	 */
	public static String GetApplicationVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			NmgDebug.e(TAG, "Couldn't find package info for: " + context.getPackageName(), e);
			return "0.0";
		}
	}

	public static int GetApplicationVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			NmgDebug.e(TAG, "Couldn't find package info for: " + context.getPackageName(), e);
			return 0;
		}
	}

	public static String GetApkPath(final Context context) {
		return context.getPackageCodePath();
	}

	/**
	 * Returns the Linux thread id of the calling thread, which is the kind of id the two priority
	 * methods below take.
	 */
	public static int GetCurrentJavaThreadID() {
		return android.os.Process.myTid();
	}

	/**
	 * Expects a Linux thread id, not a Java Thread id. The result is a nice value, where a lower
	 * number means a higher priority.
	 */
	public static int GetJavaThreadPriority(final int a_JniThreadId) {
		return android.os.Process.getThreadPriority(a_JniThreadId);
	}
	
	/**
	 * Exceptions from setThreadPriority, such as IllegalArgumentException or SecurityException,
	 * are not caught here.
	 */
	public static void SetJavaThreadPriority(final int a_JniThreadId, final int a_Priority) {
		android.os.Process.setThreadPriority(a_JniThreadId, a_Priority);
	}

	/**
	 * Divides total RAM by 1048576 (2^20), so 3,900,000,000 bytes gives 3719. Without the service
	 * it returns the Java heap limit instead.
	 */
	public static long GetDeviceTotalMemoryMegabytes(final Activity activity)
	{
		ActivityManager manager = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
		if(manager != null)
		{
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			manager.getMemoryInfo(mi);
			return mi.totalMem / 1048576L; // in Megabytes
		}
		else
		{
			return GetJavaMaxHeapMegabytes();
		}
	}

	public static int GetProcessUsedMemoryMegabytes()
	{
		Debug.MemoryInfo mi = new Debug.MemoryInfo();
		Debug.getMemoryInfo(mi);
		// Each PSS figure is in kB, so 40960 + 81920 + 20480 kB sums to 143360 and gives 140 MB.
		return (mi.dalvikPss + mi.nativePss + mi.otherPss) / 1024;
	}

	private static long GetJavaMaxHeapMegabytes()
	{
		Runtime runtime = Runtime.getRuntime();
		// maxMemory is the ceiling the VM heap may grow to, not current use.
		return runtime.maxMemory() / 1048576L; // in Megabytes
	}
	
	/**
	 * Reads /proc/meminfo through cat and fills three ints, in kB, for total, used and chunk
	 * vmalloc in that order. Lines that are absent, or a failed start or read, leave zeros.
	 * Nothing is read when ActivityManager is unavailable.
	 */
	public static int[] GetDeviceMemoryInfo(final Activity activity){
		String[] s_memstrings = new String[3];
		s_memstrings[0] = "VmallocTotal:";
		s_memstrings[1] = "VmallocUsed:";
		s_memstrings[2] = "VmallocChunk:";
		int results[] = new int[3];
		results[0] = 0;
		results[1] = 0;
		results[2] = 0;
		ActivityManager manager = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
		if(manager != null)
		{
			ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
			manager.getMemoryInfo(minfo);
			try {
				String memTokens[] = {"/system/bin/cat", "/proc/meminfo"};
				ProcessBuilder processBuilder = new ProcessBuilder(memTokens);
				Process process = processBuilder.start();

				BufferedReader reader = new BufferedReader(new InputStreamReader( process.getInputStream() )); 
				String nextLine = reader.readLine();

				// The loop reads the child's output until end of stream, so it finishes once cat
				// exits.
				while (nextLine!=null){
					for (int i=0;i<3;i++){
						// lastIndexOf finds the label anywhere on the line. The number is the text
						// between the label and " kB", so "VmallocUsed:   12345 kB" yields 12345.
						int n = nextLine.lastIndexOf(s_memstrings[i]);
						if (n != -1){
							String str = nextLine.substring( n+s_memstrings[i].length(), nextLine.indexOf(" kB") );
							// Parsed as long and capped: 64-bit kernels list 34359738367 kB, past the int range.
							results[i] = (int)Math.min(Long.parseLong(str.trim()), Integer.MAX_VALUE);
						}
					}
					nextLine = reader.readLine();
				}
				reader.close();
			} catch (IOException ex) {
				NmgDebug.e(TAG, "Failed querying memory info", ex);
			}
		}
		return results;
	}

	/**
	 * Returns the raw Bundle value, so its type depends on how the manifest declares the entry,
	 * for example String, Integer or Boolean.
	 */
	public static Object GetActivityMetadata(final String a_MetadataName, final Context context) {
		try {
			// The context must be an Activity for this cast; a key that is absent from the
			// metadata, or no metadata at all, gives null.
			Bundle metaData = context.getPackageManager().getActivityInfo(((Activity)context).getComponentName(), PackageManager.GET_META_DATA).metaData;
			return metaData != null ? metaData.get(a_MetadataName) : null;
		} catch (PackageManager.NameNotFoundException e) {
			NmgDebug.e(TAG, "Could not find requested activity.", e);
		}
		return null;
	}

	/**
	 * Works like the activity lookup but reads the application element's meta-data, so the context
	 * need not be an Activity.
	 */
	public static Object GetApplicationMetadata(final String a_MetadataName, final Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData != null ? metaData.get(a_MetadataName) : null;
		} catch (PackageManager.NameNotFoundException e) {
			NmgDebug.e(TAG, "Could not find requested application.", e);
		}
		return null;
	}
	
	public static int GetAlertDialogThemeResId(){
		// Light alert dialog theme on API 22 and up, device default light theme on older OSes
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
		} else {
			return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
		}
	}

	/**
	 * Builds tags like "en_US" from each preferred locale, in preference order. A locale without a
	 * country gives "en_", and one without a language gives "_US". Below API 24 only the
	 * configuration's primary locale is returned.
	 */
	public static String[] GetDevicePreferredLanguages(final Context a_Context) {
		String[] languages = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			LocaleList preferred = LocaleList.getDefault();
			int num_languages = preferred.size();
			languages = new String[num_languages];
			for (int i = 0; i < num_languages; ++i) {
				Locale language = preferred.get(i);
				languages[i] = language.getLanguage().toLowerCase() + "_" + language.getCountry().toUpperCase();
			}
		}
		else {
			Locale language = a_Context.getResources().getConfiguration().locale;
			languages = new String[1];
			languages[0] = language.getLanguage().toLowerCase() + "_" + language.getCountry().toUpperCase();
		}
		return languages;
	}

	/**
	 * True if any of the four NmgCheckRoot heuristics matches. False only means that none of them
	 * matched.
	 */
	public static boolean GetIsJailbroken()
	{
		return NmgCheckRoot.IsDeviceRooted();
	}

	public static String GetSystemProperty(String propName) {
		// Reads Java system properties, not Android properties set with setprop. Returns null for
		// an unknown name.
		return System.getProperty(propName);
	}

	/**
	 * The four checks in IsDeviceRooted short-circuit, so later checks, including the process
	 * launch, run only when the earlier ones find nothing.
	 */
	private static class NmgCheckRoot {
		private static String TAG = NmgCheckRoot.class.getSimpleName();

		static boolean IsDeviceRooted() {
			return CheckTestKeys() ||
					CheckSuperuserApk() ||
					CheckSuExistenceAtKnownPaths() ||
					CheckSuExistenceWithWhich();
		}

		private static boolean CheckTestKeys() {
			// Build.TAGS containing test-keys means the system image was signed with test keys
			// rather than release keys.
			boolean b = Build.TAGS != null && Build.TAGS.contains("test-keys");
			NmgDebug.v(TAG, "hasTestKeys: " + String.valueOf(b));
			return b;
		}

		private static boolean CheckSuperuserApk() {
			boolean b = false;
			// Any exception from the existence check counts as not found.
			try {
				File su = new File("/system/app/Superuser.apk");
				b = su.exists();
			} catch (Exception e) {
			}
			NmgDebug.v(TAG, "hasSuperuserApk: " + String.valueOf(b));
			return b;
		}

		private static boolean CheckSuExistenceAtKnownPaths() {
			boolean b = false;
			String paths[] = { "/sbin", "/system/bin", "/system/xbin", "/data/local/xbin",
					"/vendor/bin", "/data/local/bin", "/system/sd/xbin",
					"/system/bin/failsafe", "/data/local"};
			// Looks for an su file in each directory and stops at the first hit.
			for (String path : paths) {
				if (new File(path + "/su").exists()) {
					b = true;
					break;
				}
			}
			NmgDebug.v(TAG, "hasSuAtKnownPaths: " + b);
			return b;
		}

		private static boolean CheckSuExistenceWithWhich() {
			// which prints nothing when it finds no su.
			ArrayList<String> found = ExecuteWhichCommand();
			boolean b = found != null && !found.isEmpty();

			NmgDebug.v(TAG, "hasWhichFoundSu: " + b);
			return b;
		}

		/**
		 * Runs "which su" only if the which binary exists at that fixed path. Returns null when it
		 * is absent or exec fails; otherwise returns every line of output.
		 */
		private static ArrayList<String> ExecuteWhichCommand() {
			Process process = null;
			try {
				String[] args = {"/system/xbin/which", "su"};
				String suExistenceCommand = args[0];

				if (new File(suExistenceCommand).exists()) {
					process = Runtime.getRuntime().exec(args);
				} else {
					NmgDebug.v(TAG, suExistenceCommand + " command not found");
					return null;
				}
			} catch (IOException e) {
				return null;
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			ArrayList<String> output = new ArrayList<String>();
			String readLine;
			try {
				// Reads stdout until end of stream, which blocks until the child closes its
				// output.
				while ((readLine = in.readLine()) != null) {
					output.add(readLine);
				}
			} catch (Exception e) {
				NmgDebug.e(TAG, "Exception in reading ExecuteWhichCommand result", e);
			}

			// Ends the child process after its output has been read.
			process.destroy();

			return output;
		}
	}

}
