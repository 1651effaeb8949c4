/*
 * Starts the native side of the app. onCreate runs the shared runtime set-up, calls the native
 * create hook and registers for start, stop, new-intent and destroy events; onDestroy undoes this.
 * SetupChoreographer runs a blocking frame loop that calls native onFrameCallback at a capped
 * rate.
 */
package org.nordemex.NmgAppStartUp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgAndroidNativeActivity;

public class NmgAppStartUpNativeActivity extends NmgAndroidNativeActivity implements
	NmgActivityEventsReceiver
{
	private static final String TAG = "NmgAppStartUpNative";
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
    	Log.v(TAG, "onCreate");
		
    	// The runtime loads the native library first, so the native create hook below can resolve;
    	// if it is missing, the error is only logged.
    	NmgAppStartUpRuntime.onCreate(this, savedInstanceState);
    	
    	// Initialise the native component of the application
    	//
        try {
        	onNativeCreate(savedInstanceState);               
        }
    	catch( UnsatisfiedLinkError e ){
    		Log.e(TAG, "Native implementation of onNativeCreate not found.", e);
        }
        
        // Bitmask of activity events to listen for
       	NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_NEW_INTENT | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_DESTROY);
    	
    	super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
    	
    	Log.v(TAG, "onDestroy");
    	
    	NmgActivityEventsBroadcast.UnregisterEventsListener(this);
    	
    	NmgAppStartUpRuntime.onDestroy(this);
	}
	
	/**
	 * Starts at zero, so the first frame always passes the rate check.
	 */
	private static long s_lastFrameTimeNanos = 0;
	/**
	 * Blocks the calling thread until onFrameCallback returns non-zero, then returns true;
	 * Looper.prepare throws if this thread already has a looper.
	 */
	public static boolean SetupChoreographer(int maximumUpdateRate)
	{
		// Prepare the thread to hold a looper instance, that will handle the frame callbacks.
		Looper.prepare();
	
		// Ignore superfluous frame callbacks, to update at the desired framerate.
		final long minimumFrameTime = (1000L * 1000L * 1000L) / (maximumUpdateRate + 1);
	
		// Dividing by rate plus one keeps the threshold just under one period: at 30 it is 1e9/31,
		// about 32.26 ms. On a 60 Hz display, the 16.67 ms frame is skipped and the 33.33 ms frame
		// runs.
		final Choreographer choreographer = Choreographer.getInstance();
		choreographer.postFrameCallback(new Choreographer.FrameCallback() {
			@Override
			public void doFrame(long frameTimeNanos)
			{
				boolean quit = false;
				
				final long frameTimeDeltaNanos = frameTimeNanos - s_lastFrameTimeNanos;
				if (frameTimeDeltaNanos >= minimumFrameTime)
				{
					// Implementation must return non-zero to quit.
					quit = (onFrameCallback() != 0);
					s_lastFrameTimeNanos = frameTimeNanos;
				}
				
				if (quit) {
					// Quitting the looper ends Looper.loop, so SetupChoreographer returns.
					Looper.myLooper().quit();
				}
				else {
					// Skipped frames are re-posted too, so the loop keeps running until native
					// code asks to quit.
					choreographer.postFrameCallback(this);
				}
			}
		});
		
		// Run the looper to block and process the frame callbacks above.
		Looper.loop();
		
		return true;
	}
	
	@Override
	public boolean handleActivityEvents(int nEvent, final Activity activity, final Intent intent, final Bundle extras)
	{
		// Events are handed to the runtime, whose result is returned as is.
		return NmgAppStartUpRuntime.handleActivityEvents(nEvent, activity, intent, extras );
	}

	
	private static native void onNativeCreate(Bundle savedInstanceState);
	
	private static native int onFrameCallback();
}
