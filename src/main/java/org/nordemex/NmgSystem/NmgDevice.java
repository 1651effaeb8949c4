/*
 * Exposes device facts and actions to native code: battery level and charge state, tablet
 * detection, install time, vibration, opening a URL or the app's settings screen, and command-line
 * arguments read from a companion app's content provider. Initialise must run first, because it
 * stores the host activity that nearly every other method uses, subscribes to activity results,
 * registers a battery receiver that keeps the cached battery fields current, and enables an
 * orientation listener that forwards changes to native. Deinitialise undoes those registrations
 * and clears the activity. Results of the browser and settings requests come back through
 * handleActivityEvents, and the static initializer calls onNativeInit when the class loads.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;

import androidx.core.app.ActivityCompat;
import androidx.core.view.DisplayCutoutCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NmgDevice implements NmgActivityEventsReceiver
{
  /**
   * Launch-reason codes passed to SetAppLaunchReason; NUMBER_OF_APP_LAUNCH_REASONS is one more
   * than the highest code, 5.
   */
  public static final int NMG_APP_LAUNCH_REASON_USER = 1;
  public static final int NMG_APP_LAUNCH_REASON_REMOTE_NOTIFICATION = 2;
  public static final int NMG_APP_LAUNCH_REASON_LOCAL_NOTIFICATION = 3;
  public static final int NMG_APP_LAUNCH_REASON_LOCATION_EVENT = 4;
  public static final int NMG_APP_LAUNCH_REASON_APPLICATION = 5;
  public static final int NUMBER_OF_APP_LAUNCH_REASONS = 6;

  /**
   * Values returned by GetBatteryState; the battery receiver maps each BatteryManager status onto
   * one of these.
   */
  private static final int BATTERY_STATE_UNKNOWN = 0;
  private static final int BATTERY_STATE_UNPLUGGED = 1;
  private static final int BATTERY_STATE_CHARGING = 2;
  private static final int BATTERY_STATE_FULL = 3;

  private static final String TAG = "NmgDevice";

  /**
   * Charge as a fraction from 0 to 1, which reads as full until the first battery broadcast
   * arrives.
   */
  private float m_batteryLevel = 1.0f;
  private int m_batteryState = BATTERY_STATE_UNKNOWN;
  private Activity m_hostActivity = null;
  private BroadcastReceiver m_batteryLevelReceiver;
  private OrientationEventListener m_orientationEventListener;
  /**
   * Keeps config extras across calls to GetCommandLineArgs, so keys from earlier queries stay and
   * a later value for the same key overwrites the earlier one.
   */
  private Bundle m_commandLineArgs = new Bundle();

  public NmgDevice()
  {
  }

  public void Initialise(Activity hostActivity)
  {
    m_hostActivity = hostActivity;
    // Only activity results are subscribed to, and handleActivityEvents filters them by request
    // code.
    NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);

    m_batteryLevelReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // A missing extra becomes -1 (0 for plugged), and the checks below treat that as no data,
        // leaving the previous cached value unchanged.
        int rawLevel = intent.getIntExtra("level", -1);
        int scale = intent.getIntExtra("scale", -1);
        int status = intent.getIntExtra("status", -1);
        int plugged = intent.getIntExtra("plugged", 0);
        // Example: level 45 with scale 100 gives 0.45. A zero or missing scale is skipped so there
        // is no division by it.
        if (rawLevel != -1 && scale > 0)
        {
          m_batteryLevel = (float)rawLevel / (float) scale;
        }

        if (status != -1)
        {
          switch (status)
          {
            case BatteryManager.BATTERY_STATUS_CHARGING:
              m_batteryState = BATTERY_STATE_CHARGING;
              break;
            case BatteryManager.BATTERY_STATUS_FULL:
              m_batteryState = BATTERY_STATE_FULL;
              break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
              // Discharging while still plugged in is reported as charging; only a zero plugged
              // value counts as unplugged.
              m_batteryState = plugged == 0 ? BATTERY_STATE_UNPLUGGED : BATTERY_STATE_CHARGING;
              break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
              m_batteryState = BATTERY_STATE_UNPLUGGED;
              break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default:
              m_batteryState = BATTERY_STATE_UNKNOWN;
              break;
          }
        }
      }
    };

    // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state on
    // registration and then each change.
    m_hostActivity.registerReceiver(m_batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    m_orientationEventListener = new OrientationEventListener(m_hostActivity)
    {
      @Override
      public void onOrientationChanged(int orientation)
      {
        // Readings with no known angle are dropped; every other reading, however small the change,
        // calls into native.
        if(orientation != ORIENTATION_UNKNOWN)
        {
          OrientationChangedCallback();
        }
      }
    };

    String[] permissions = new String[2];
    permissions[0] = "org.nordemex.permission.READ_CONFIG";
    permissions[1] = "org.nordemex.permission.WRITE_CONFIG";
    // Requests the two config permissions with request code 0; the outcome is not checked here.
    ActivityCompat.requestPermissions(m_hostActivity, permissions,0);

    m_orientationEventListener.enable();
  }

  /**
   * Reverses Initialise and clears the activity, so the methods that use m_hostActivity must not
   * be called again until Initialise runs.
   */
  public void Deinitialise()
  {
    NmgActivityEventsBroadcast.UnregisterEventsListener(this);

    m_hostActivity.unregisterReceiver(m_batteryLevelReceiver);
    m_hostActivity = null;
    m_orientationEventListener.disable();
    m_orientationEventListener = null;
  }

  public long GetAppFirstInstallTime()
  {
    try
    {
      PackageInfo pkgInfo = m_hostActivity.getPackageManager().getPackageInfo(m_hostActivity.getPackageName(), 0);
      // firstInstallTime is in milliseconds since the epoch; dividing by 1000 gives whole seconds.
      return pkgInfo.firstInstallTime / 1000;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      NmgDebug.e(TAG, "Couldn't find activity: "+m_hostActivity.getPackageName(), e);
      // If the package lookup fails, the current time in seconds is returned instead.
      return System.currentTimeMillis() / 1000;
    }
  }

  public boolean GetIsDeviceTablet()
  {
    boolean isTablet = false;

    DisplayMetrics dm = m_hostActivity.getResources().getDisplayMetrics();
    // Pixels divided by physical dots per inch give the size in inches on each axis. Example:
    // 1080x1920 at 400 dpi gives 2.7 by 4.8 inches, a diagonal of about 5.5, so not a tablet.
    float screenWidth = dm.widthPixels / dm.xdpi;
    float screenHeight = dm.heightPixels / dm.ydpi;
    double diagonalSizeInches = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));

    if (diagonalSizeInches >= 6.5)
    {
      isTablet = true;
    }

    return isTablet;
  }

  /**
   * Opens the URL in whatever app handles ACTION_VIEW, and returns false if starting it throws,
   * for example when no app can handle the URL.
   */
  public boolean DisplayBrowserClient(final String strUrl)
  {
    try
    {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(strUrl));
      m_hostActivity.startActivityForResult(intent, NmgActivityResultCodes.BROWSER_CLIENT_REQUEST);
      return true;
    }
    catch (Exception e)
    {
      NmgDebug.w(TAG, "Couldn't launch Browser client.", e);
    }
    return false;
  }

  public void DisplayAppSettingsScreen()
  {
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // The package: URI selects this app's details page in system settings; returning from it
    // reaches AppSettingsCallback through handleActivityEvents.
    intent.setData(Uri.parse("package:" + m_hostActivity.getPackageName()));
    m_hostActivity.startActivityForResult(intent, NmgActivityResultCodes.APP_SETTINGS_REQUEST);
  }

  public float GetBatteryLevel()
  {
    return m_batteryLevel;
  }

  public int GetBatteryState()
  {
    return m_batteryState;
  }

  public void Vibrate()
  {

    Vibrator vibrator = (Vibrator)m_hostActivity.getSystemService(Context.VIBRATOR_SERVICE);
    if(vibrator != null)
    {
      final int duration = 400;

      // VibrationEffect exists from API 26; older versions use the duration-only overload. Both
      // vibrate for 400 milliseconds.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
      }
      else
      {
        vibrator.vibrate(duration);
      }
    }
  }

  public DisplayCutoutCompat GetDisplayCutouts(NmgAndroidNativeActivity activity)
  {
      return activity.getDisplayCutouts();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean handleActivityEvents(int eventId, Activity activity, Intent intent, Bundle bundle)
  {
    // Returns true only for this class's own request codes and the contact picker's, so other
    // listeners still receive the remaining results.
    if (eventId == NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT)
    {
      // A key missing from the bundle reads as 0.
      int requestCode = bundle.getInt("requestCode");
      int resultCode = bundle.getInt("resultCode");

      if (requestCode == NmgActivityResultCodes.BROWSER_CLIENT_REQUEST)
      {
        NmgDebug.v(TAG, "onActivityResult solved by NmgDevice BrowserClient: "+resultCode);
        return true;
      }
      else if (requestCode == NmgActivityResultCodes.APP_SETTINGS_REQUEST)
      {
        NmgDebug.v(TAG, "onActivityResult solved by NmgDevice AppSettings Request: "+resultCode);
        AppSettingsCallback();
        return true;
      }
      // Any other request code is passed to the contact list, and its answer decides whether the
      // event counts as handled.
      return NmgContactList.HandleEvent(eventId, activity, intent, bundle, requestCode, resultCode);
    }
    return false;
  }

  /**
   * Queries the companion provider for this package, merges the cursor's extras into
   * m_commandLineArgs, and returns every stored key as a command/value pair.
   */
  public List<Arg> GetCommandLineArgs()
  {
    List<Arg> cmdLineArgs = new ArrayList<Arg>();
    try
    {
      Uri contentUri = Uri.parse("content://org.nordemex.configapp.config/"+m_hostActivity.getPackageName());
      // Projection, selection and sort are all null because the values come from the cursor's
      // extras bundle, not its rows.
      Cursor results = m_hostActivity.getContentResolver().query(contentUri,null,null,null,null);
      if(results != null)
      {
        m_commandLineArgs.putAll(results.getExtras());
        results.close();
      }
      Set<String> keys = m_commandLineArgs.keySet();
      for (String key : keys)
      {
        // getString yields null for a value stored under a non-string type.
        cmdLineArgs.add(new Arg(key, m_commandLineArgs.getString(key)));
      }
    }
    catch (SecurityException e)
    {
      // On a SecurityException the error is logged, a popup is shown, and the method returns
      // whatever pairs were added before the exception.
      NmgDebug.e("NMG_Device", "Failed to fetch commandline args", e);

      String okButtonText = m_hostActivity.getString(android.R.string.ok);
      NmgPopupView.displayPopupView(m_hostActivity, "Error",
          "Failed to retrieve Commandline from companion app, is it up to date?", okButtonText, "", "");
    }

    return cmdLineArgs;
  }

  /**
   * Native entry points; onNativeInit runs once, from the static initializer below.
   */
  static private native void onNativeInit();
  static public native void SetAppLaunchReason(int appLaunchReason);
  static public native void OrientationChangedCallback();
  static public native void AppSettingsCallback();
  static public native void ContactListResultCallback(int result, int fieldKind, String value);
  static public native String GetDeviceID();

  //Arg itself shouldn't be used outside of the class.
  class Arg
  {
    String Command;
    String Arg;

    Arg(String command, String arg)
    {
      this.Command = command;
      this.Arg = arg;
    }
  }

  static
  {
    onNativeInit();
  }
}
