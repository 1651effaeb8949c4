/*
 * Installs itself as the process-wide default uncaught exception handler, passing each exception
 * first to an optional analytics agent found by reflection and then to whichever handler was the
 * default before construction. A separate static helper builds an ApplicationErrorReport from an
 * activity and a throwable and hands it to NmgErrorReporterService through startService. Loading
 * the class registers it with native code through onNativeInit.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.app.ApplicationErrorReport;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Method;

public class NmgErrorReporter implements Thread.UncaughtExceptionHandler {
	private static final String	TAG	= "NmgErrorReporter";

	/**
	 * Returns true as soon as the service start request goes out without an exception; any failure
	 * while building or sending the report is logged, never thrown.
	 */
	public static boolean RequestCrashReport(Activity hostActivity, Throwable exception) {
		NmgDebug.i(TAG, "RequestCrashReport: " + hostActivity);

		try {
			PackageManager pkgMgr = hostActivity.getPackageManager();

			ApplicationErrorReport report = new ApplicationErrorReport();
			report.type = ApplicationErrorReport.TYPE_CRASH;
			report.time = System.currentTimeMillis();
			report.systemApp = false;
			report.packageName = hostActivity.getPackageName();
			// Uses the activity component's short class name, not the operating system's process
			// name.
			report.processName = hostActivity.getComponentName().getShortClassName();

			// Wrapped on its own so that a failed installer lookup still sends the report, with a
			// null installer name.
			try {
				report.installerPackageName = pkgMgr.getInstallerPackageName(report.packageName);
			} catch (Exception e) {
				Log.w(TAG, "Failed to retrieve application installer package.", e);
			}

			report.crashInfo = new ApplicationErrorReport.CrashInfo(exception);

			// Targets the service by class; the report travels as a parcelable extra under
			// EXTRA_BUG_REPORT, which the service reads back under the same key.
			Intent lIntent = new Intent(hostActivity.getApplicationContext(), NmgErrorReporterService.class);
			lIntent.putExtra(Intent.EXTRA_BUG_REPORT, report);

			hostActivity.startService(lIntent);

			return true;
		} catch (Exception e) {
			Log.e(TAG, "Failed to launch error reporter service.", e);
		}

		return false;
	}

	private static native void onNativeInit(Class<?> errorReporterClass);

	static {
		onNativeInit(NmgErrorReporter.class);
	}

	/**
	 * Capturing the previous default before replacing it keeps the handler chain intact; a second
	 * instance would chain through the first.
	 */
	public NmgErrorReporter(Activity hostActivity) {
		m_hostActivity = hostActivity;
		m_defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Sends the throwable down the same path as a real crash on the current thread, including the
	 * previous handler, which may end the process.
	 */
	public void ThrowUncaughtException(Throwable e) {
		Log.i(TAG, "ThrowUncaughtException");

		uncaughtException(Thread.currentThread(), e);
	}

	// ============================================================
	// = UncaughtExceptionHandler
	// ============================================================
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Log.e(TAG, "Caught a " + e.getClass().getSimpleName() + " exception.");

		try {
			// Looked up by name, so there is no compile-time dependency; a missing class throws
			// ClassNotFoundException, which is caught below.
			Class<?> clazz = Class.forName("com.flurry.android.FlurryAgent");
			Method method = clazz.getMethod("onError", String.class, String.class, Throwable.class);
			if (method != null) {
				Log.v(TAG, "Invoke: com.flurry.android.FlurryAgent.onError");
				// Static method, hence the null receiver.
				method.invoke(null, "uncaught", e.getClass().getSimpleName(), e);
			}
		} catch (Exception e1) {
			// Flurry is optional; carry on if it is missing or fails.
			Log.w(TAG, "Failed to report uncaught exception to Flurry. FlurryAgent class not found.");
		} catch (Throwable e2) {
		} finally {
			// Pass on to the previous default handler so the platform
			// still handles the crash.
			if (m_defaultExceptionHandler != null) {
				m_defaultExceptionHandler.uncaughtException(thread, e);
			}
		}
	}

	private Activity							m_hostActivity;
	/**
	 * Default handler at construction time; when it is null, nothing further handles the exception
	 * after this class.
	 */
	private Thread.UncaughtExceptionHandler		m_defaultExceptionHandler;
}
