/*
 * Bridges native code to the Apsalar analytics SDK. StartSession moves onto the UI thread, opens a
 * session, subscribes to activity pause broadcasts and notifies native code through
 * SetSessionActive. LogEvent parses JSON text and forwards the event on the UI thread, but only
 * while m_sessionStarted is set and a host activity is held. EndSession unsubscribes, ends the SDK
 * session on the UI thread and releases the activity, so events are sent only between StartSession
 * and EndSession.
 */
package org.nordemex.NmgAnalyticsApsalar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.apsalar.sdk.Apsalar;

import org.json.JSONException;
import org.json.JSONObject;
import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;

public class NmgApsalar implements NmgActivityEventsReceiver
{
	private static final String TAG = "NmgApsalar";
	
	private Activity	m_hostActivity = null;
	private boolean 	m_sessionStarted = false;

	// Implemented natively, invoked when the class loads
	private static native void onNativeInit(Class<?> cls); 
	
	static
	{
		// Binds the class to its native side as soon as it loads, before any instance exists.
		onNativeInit(NmgApsalar.class);
	}
	
	public NmgApsalar() {		
	}
	
	/// NmgActivityEventsReceiver implementation
    @Override
    public boolean handleActivityEvents(int iEvent, Activity activity,
            Intent intent, Bundle savedInstanceState)
    {
        // Only the pause event is subscribed to; on pause the SDK receiver is unregistered and
        // true is returned, while any other event code returns false.
        boolean handled = false;
        switch (iEvent)
        {
            case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE:
                Apsalar.unregisterApsalarReceiver();
                handled = true;
                break;
        }
        return handled;
    }
    /// End NmgActivityEventsReceiver
	
	public void StartSession(final Activity activity, final String key, final String secret, final String url)
	{
		// Off the main thread, the call is re-posted to the UI thread with the same arguments and
		// this call returns at once, so the body below only ever runs on the main thread.
		if ( Looper.getMainLooper().getThread() != Thread.currentThread() )
		{
			activity.runOnUiThread(new Runnable(){
				public void run()
				{
					StartSession( activity, key, secret, url );
				}
			});
			
			return;
		}

		m_hostActivity = activity;
		
		try
		{
			Apsalar.startSession( m_hostActivity, key, secret );
			// Set only after startSession returns; if it throws, no listener is registered and
			// LogEvent keeps skipping events.
			m_sessionStarted = true;
			// pause (4) events
			NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE);
			SetSessionActive();

			NmgDebug.i(TAG, "NmgApsalar initialised.");
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Failed to start Apsalar session.", e);
		}
	}
	
	public void EndSession()
	{
		if( m_sessionStarted )
		{
			NmgActivityEventsBroadcast.UnregisterEventsListener(this);
			// The flag is cleared inside the posted runnable, so it stays true until the UI thread
			// runs it; the runnable does not read m_hostActivity, and LogEvent drops events once it
			// is released below.
			m_hostActivity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
					try
					{
						Apsalar.endSession();
						m_sessionStarted = false;
					}
					catch (Exception e)
					{
						NmgDebug.e(TAG, "Failed to end Apsalar session.", e);
					}
                }
            });
		}
		m_hostActivity = null;
	}
	
	public void LogEvent( final String name, String sData )
		throws JSONException
	{
		NmgDebug.d(TAG, "LogEvent: " + name);
		
		// Events arriving before StartSession or after EndSession are dropped with a warning, not
		// queued.
		if ( !m_sessionStarted || m_hostActivity == null )
		{
			NmgDebug.w(TAG, "Skipped event logging. Session was not started.");
			return;
		}
		
		JSONObject tempData = null;
		try
		{
			// An empty string means no arguments, and text that is not valid JSON is logged and
			// also leaves tempData null, so both cases fall back to a plain Apsalar.event call.
			if ( sData.length() > 0 )
			{
				tempData = new JSONObject( sData );
			}
		}
		catch (JSONException e)
		{
			NmgDebug.w(TAG, "Failed to create JSON event arguments.", e);
		}

		final JSONObject	data = tempData;
		
		m_hostActivity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
				try
				{
					if ( data != null )
					{
						NmgDebug.v(TAG, data.toString());
						Apsalar.eventJSON( name, data );
					}
					else
					{
						Apsalar.event( name );
					}
				}
				catch (Exception e)
				{
					NmgDebug.e(TAG, "Failed to register event.", e);
				}
            }
        });
	}
	
	// Implemented natively
	public static native void SetSessionActive();
}
