/*
 * Wraps the FlurryAgent analytics SDK for native code. StartSession and EndSession post their work
 * to the activity's UI thread, while LogEvent runs on the caller's thread. The first StartSession
 * configures and initialises the agent under the NmgFlurry class lock. Every StartSession then
 * opens a session that EndSession closes. A static initializer registers the class with native
 * code as soon as it loads.
 */
package org.nordemex.NmgFlurryAnalytics;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.nordemex.NmgSystem.NmgDebug;

public class NmgFlurry
{
  private static final String TAG = "NmgFlurry";

  /**
   * Guards the one-time agent setup; it is read and written only while holding the NmgFlurry class
   * lock, so concurrent StartSession runnables initialise the agent at most once.
   */
  private static boolean s_initialised = false;
  
  public static void StartSession(final Activity activity, final String apiKey)
  {
    NmgDebug.d(TAG, "StartSession");
    NmgDebug.v(TAG, "Release Version: " + FlurryAgent.getReleaseVersion());
    
    // The session starts later on the UI thread, so StartSession returns at once and any failure
    // is only logged, never thrown to the caller.
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          synchronized(NmgFlurry.class)
          {
            if (!s_initialised)
            {
              FlurryAgent.setCaptureUncaughtExceptions(true);
              // Agent logging follows the VERBOSE loggability of this tag: verbose output when it
              // is enabled, otherwise errors only.
              FlurryAgent.setLogEnabled(NmgDebug.isLoggable(TAG, Log.VERBOSE));
              FlurryAgent.setLogEvents(NmgDebug.isLoggable(TAG, Log.VERBOSE));
              FlurryAgent.setLogLevel(NmgDebug.isLoggable(TAG, Log.VERBOSE) ? Log.VERBOSE : Log.ERROR);
              // A session ended and restarted within 10000 ms (10 s) is continued rather than
              // counted as a new one.
              FlurryAgent.setContinueSessionMillis(10000);
              FlurryAgent.init(activity, apiKey);
              s_initialised = true;
            }
            // Runs on every call, not just the first, so each StartSession should be paired with
            // an EndSession.
            FlurryAgent.onStartSession(activity);
            NmgDebug.i(TAG, "Session started.");
          }
        }
        catch (Exception e)
        {
          NmgDebug.e(TAG, "Failed to start Flurry session.", e);
        }
      }
    });
  }

  public static void EndSession(final Activity activity)
  {
    NmgDebug.d(TAG, "EndSession");
    
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          synchronized(NmgFlurry.class)
          {
            // Shares the class lock with StartSession and with LogEvent, whose synchronized static
            // modifier locks NmgFlurry.class.
            FlurryAgent.onEndSession(activity);
          }
          NmgDebug.i(TAG, "Session ended.");
        }
        catch(Exception e)
        {
          NmgDebug.e(TAG, "Failed to end Flurry session.", e);
        }
      }
    });
  }

  /**
   * eventValues needs at least as many entries as eventKeys; a null eventKeys sends the event with
   * an empty map.
   */
  public synchronized static void LogEvent(String eventName, String[] eventKeys, String[] eventValues)
  {
    NmgDebug.d(TAG, "LogEvent: " + eventName);
    Map<String, String> eventData = new HashMap<String, String>();
    if(eventKeys != null)
    {
      for(int i = 0; i < eventKeys.length; i++)
      {
        // Keys {"a","b"} and values {"1","2"} give {a=1, b=2}; a duplicate key keeps the last
        // value paired with it.
        eventData.put(eventKeys[i], eventValues[i]);
      }
    }
    NmgDebug.v(TAG, eventData.toString());
    FlurryAgent.logEvent(eventName, eventData);
  }
  
  private static native void onNativeInit(Class javaClass);
  
  /**
   * Runs once when the class loads, before native code can call any static method.
   */
  static
  {
    onNativeInit(NmgFlurry.class);
  }
}
