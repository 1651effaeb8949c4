/*
 * A started service that turns a crash report into an ACTION_APP_ERROR intent. The intent carries
 * the report and the path of a logcat dump written on a background thread. It is aimed at the
 * package's error report receiver when one exists, wrapped in a PendingIntent and posted as an
 * immediate local notification. The service stops itself after every command and is not sticky.
 */
package org.nordemex.NmgSystem;

import android.app.ApplicationErrorReport;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;

public class NmgErrorReporterService extends Service {
	private static final String	TAG	= "NmgErrorReporterService";

	// Service

	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns a plain Binder whose transactions keep the default behaviour.
		return m_binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NmgDebug.v(TAG, "onStartCommand: [intent=" + intent + ", flags=" + flags + ", startId=" + startId + "]");

		// A null intent skips all processing, but the service still stops below.
		if (intent != null) {
			try {
				Bundle input = intent.getExtras();
				// A missing extra gives null, which is turned into an exception so that it is
				// logged by the catch below, just like a null bundle or a wrong type.
				ApplicationErrorReport report = (ApplicationErrorReport) input.get(Intent.EXTRA_BUG_REPORT);
				if (report == null) {
					throw new InvalidObjectException("Extra bug report object not supplied.");
				}

				Intent lIntent = new Intent(Intent.ACTION_APP_ERROR);
				// NEW_TASK is needed because the activity is started from a service context, not
				// from an activity.
				lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Add the report details.
				lIntent.putExtra(Intent.EXTRA_BUG_REPORT, report);

				// Add the path of a logcat dump file.
				String filesPath = NmgSystem.GetFilesDir(this);
				if (filesPath != null) {
					// Gives a fixed name, NmgErrorReporterService.logcat.dump, in the files
					// directory, so each report overwrites the previous dump.
					File outputDump = new File(filesPath, NmgErrorReporterService.class.getSimpleName() + ".logcat.dump");
					outputDump.getParentFile().mkdirs();

					// The path is added before the dump is written; the dump runs asynchronously,
					// so the file may still be incomplete when the intent is first used.
					lIntent.putExtra("logcatDumpFile", outputDump.getAbsolutePath());

					outputLogcatDump(outputDump);
				}

				// Route the report to the package's error report receiver, if
				// there is one.
				ComponentName errorReportReceiver = ApplicationErrorReport.getErrorReportReceiver(this, getPackageName(), 0);
				if (errorReportReceiver != null) {
					lIntent.setComponent(errorReportReceiver);
				}

				// Zero delay posts the notification at once; tapping it launches the error intent
				// through the PendingIntent.
				NmgNotification.ScheduleLocalNotification(this, "{\"id\":\"" + TAG + "\",\"message\":\"Fatal error occurred.\"}", 0.0f, PendingIntent.getActivity(this, 0, lIntent, Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (Exception e) {
				NmgDebug.e(TAG, "Failed to submit crash report.", e);
			}
		}

		// Runs whether or not submission succeeded; the logcat thread carries on independently of
		// the service.
		stopSelf();

		return Service.START_NOT_STICKY;
	}

	// NmgErrorReporterService

	private void outputLogcatDump(final File outputDump) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!outputDump.exists()) {
							outputDump.createNewFile();
						}

						FileOutputStream fOutStream = new FileOutputStream(outputDump);

						// -d dumps the existing buffer and exits, so the read loop ends at end of
						// stream; *:D keeps Debug and higher for every tag, in threadtime format.
						Process proc = Runtime.getRuntime().exec("logcat -d -v threadtime *:D");
						BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

						String line;
						while ((line = reader.readLine()) != null) {
							// readLine strips terminators, so each line is re-terminated; the
							// bytes use the platform default charset.
							byte[] data = (line + "\n").getBytes();
							fOutStream.write(data, 0, data.length);
						}
						
						fOutStream.flush();
						fOutStream.close();
						
						proc.destroy();
					} catch (IOException e) {
						// Errors from the file or the process are logged, and the thread then
						// ends.
						NmgDebug.e(TAG, "Failed during logcat dump.", e);
					}

				}
			}).start();
		} catch (Exception e) {
			NmgDebug.e(TAG, "Failed launching logcat thread.", e);
		}
	}

	/**
	 * onTransact only delegates, so the binder offers no custom calls.
	 */
	private final IBinder	m_binder	= new Binder() {
											@Override
											protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
												return super.onTransact(code, data, reply, flags);
											}
										};
}
