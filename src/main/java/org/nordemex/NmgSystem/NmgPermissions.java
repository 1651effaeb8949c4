/*
 * Requests Android runtime permissions and sends each result to the listener registered under that
 * request's code. Initialise subscribes to the activity's permission-result event through
 * NmgActivityEventsBroadcast. Each result, or one built locally when everything is already
 * granted, goes to handleActivityEvents, which removes the listener and calls it once. Native
 * callers use the long-handle overload, whose listener forwards to RequestCompleted.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

public class NmgPermissions
{
	private static final String TAG = "NmgPermissions";

	static
	{
		// Not wrapped in a try, so the native library must be loaded before this class is first
		// used.
		onNativeInit();
	}

	/**
	 * Kept in a field so the same instance can be passed to UnregisterEventsListener in
	 * Deinitialise.
	 */
	private static NmgActivityEventsReceiver s_eventsReceiver =
		(int iEvent, Activity activity, Intent intent, Bundle eventBundle) ->
		{
			return handleActivityEvents(iEvent, activity, intent, eventBundle);
		};

	public interface PermissionResultListener
	{
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}

	/**
	 * Pending listeners keyed by request code; an entry lives from its request until its result
	 * arrives or Deinitialise runs.
	 */
	private static SparseArray<PermissionResultListener> s_requestListeners = new SparseArray<>();

	//-----------------------------------------------------------------------
	public static void Initialise()
	{
		NmgActivityEventsBroadcast.RegisterEventsListener(s_eventsReceiver, NmgActivityEventsBroadcast.EVENT_ON_REQUEST_PERMISSION_RESULT);
	}

	//-----------------------------------------------------------------------
	public static void Deinitialise()
	{
		// Call listeners with empty permissions to notify them, that listener will not be called anymore.
		NmgDebug.d(TAG, "Deinitialise");
		// Empty arrays tell each pending listener that no result will come; for native requests
		// this still reaches RequestCompleted.
		for(int i = 0; i < s_requestListeners.size(); ++i)
		{
			int requestCode = s_requestListeners.keyAt(i);
			PermissionResultListener listener = s_requestListeners.get(requestCode);
			listener.onRequestPermissionsResult(requestCode,  new String[]{}, new int[]{});
		}
		s_requestListeners.clear();
		NmgActivityEventsBroadcast.UnregisterEventsListener(s_eventsReceiver);
	}

	/**
	 * Handles only the permission-result event, returning true for it and false for any other. The
	 * listener is removed before it is called, so a result arriving twice for one code calls it
	 * once; if either array is missing the listener is dropped without a call.
	 */
	public static boolean handleActivityEvents(int iEvent, Activity activity, Intent intent, Bundle eventBundle)
	{
		switch(iEvent)
		{
			case NmgActivityEventsBroadcast.EVENT_ON_REQUEST_PERMISSION_RESULT:
			{
				int requestCode = eventBundle.getInt("requestCode");
				String[] permissions = eventBundle.getStringArray("permissions");
				int[] grantResults = eventBundle.getIntArray("grantResults");

				PermissionResultListener requestListener = s_requestListeners.get(requestCode);
				s_requestListeners.remove(requestCode);
				if(permissions != null && grantResults != null)
				{
					for (int i = 0; i < permissions.length; i++)
					{
						NmgDebug.v(TAG, "requestCode: " + requestCode + " - permission: " + permissions[i] + ", grantResult: " + grantResults[i]);
					}
					if (requestListener != null)
					{
						requestListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
					}
				}
				return true;
			}
		}
		return false;
	}

	//=======================================================================
	public static boolean QueryPermission(Context context, String sPermission)
	{
		int iPermissionStatus = ContextCompat.checkSelfPermission(context, sPermission);
		NmgDebug.v(TAG, "QueryPermission: " + sPermission + " state " + iPermissionStatus);
		return (iPermissionStatus == PackageManager.PERMISSION_GRANTED);
	}

	//=======================================================================
	public static void RequestPermission(Activity activity, String sPermission, PermissionResultListener listener)
	{
		String[] sPermissions = { sPermission };
		RequestPermissions(activity, sPermissions, listener);
	}

	//=======================================================================
	private static void RequestPermissions(Activity activity, String[] sPermissions, PermissionResultListener listener)
	{
		NmgDebug.v(TAG, "RequestPermissions");
		for (int i=0; i<sPermissions.length; ++i)
		{
			NmgDebug.v(TAG, "#" + i + ": " + sPermissions[i]);
		}

		try
		{
			boolean bNeedToRequestPermission = false;
			// Codes count up from 0, so consecutive requests get 0, 1, 2 and their listeners do
			// not overwrite one another.
			int requestCode = s_requestCookie++;
			// add listener with the requestCode.
			s_requestListeners.put(requestCode, listener);

			// Current grant state per permission, used only when no prompt is needed.
			int[] iGrantResults = new int[sPermissions.length];
			for (int i = 0; i < sPermissions.length; ++i)
			{
				if (QueryPermission(activity, sPermissions[i]))
				{
					iGrantResults[i] = PackageManager.PERMISSION_GRANTED;
				}
				else
				{
					iGrantResults[i] = PackageManager.PERMISSION_DENIED;
					bNeedToRequestPermission = true;
				}
			}

			// One denied permission is enough to ask for the whole array; the system's answer
			// comes back later through the activity event.
			if (bNeedToRequestPermission)
			{
				ActivityCompat.requestPermissions(activity, sPermissions, requestCode);
				NmgDebug.v(TAG, "requesting " + Arrays.toString(sPermissions));
			}
			else
			{
				// All permissions are already granted, so report the results straight away.
				Bundle eventBundle = new Bundle();
				// Builds the same bundle shape the event carries, so the listener is called
				// synchronously, before RequestPermissions returns.
				eventBundle.putInt("requestCode", requestCode);
				eventBundle.putStringArray("permissions", sPermissions);
				eventBundle.putIntArray("grantResults", iGrantResults);
				handleActivityEvents(NmgActivityEventsBroadcast.EVENT_ON_REQUEST_PERMISSION_RESULT, activity, null, eventBundle);
			}


		}
		catch (Exception e)
		{
			// On an exception the request is only logged and the listener is not called.
			NmgDebug.e(TAG, "RequestPermission failed with unexpected exception.", e);
		}
	}

	/**
	 * Wraps a native handle so the result reaches RequestCompleted with the same responseObj,
	 * letting native code match it to its request.
	 */
	private static void RequestPermissions(Activity activity, String[] sPermissions, final long responseObj)
	{
		RequestPermissions(activity, sPermissions, new PermissionResultListener()
		{
			@Override
			public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
			{
				RequestCompleted(responseObj, permissions, grantResults);
			}
		});
	}

	//=======================================================================
	private static int s_requestCookie = 0;

	private static boolean ShouldShowRequestPermissionRationale(Activity activity, String permission)
	{
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	//=======================================================================
	public static native void RequestCompleted(long responseObj, String[] permissions, int[] grantResults);
	private static native void onNativeInit();
}
