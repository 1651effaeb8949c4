package org.nordemex.NmgSound;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import org.fmod.FMODAudioDevice;
import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;

public class NmgSound implements
    NmgActivityEventsReceiver
{
	//
	//	Members / Fields
	//
    private static final String TAG = "NmgSound";
	/**
	 * Static instance.
	 */
	private static NmgSound s_instance = null;
    /**
     * FMOD device used to output sound.
     */
    private FMODAudioDevice m_FModAudioDevice = null;

	//
	//	Methods
	//

	// constructors / destructors

    /**
     * Construction method
     */
    private NmgSound()
    {
        boolean fmodLoaded = true;
        try
        {
            // Try to load the linkable library version of FMOD
            try
            {
                System.loadLibrary("fmodexL");
                System.loadLibrary("fmodeventL");
            }
            catch (UnsatisfiedLinkError e)
            {
                System.loadLibrary("fmodex");
                System.loadLibrary("fmodevent");
            }
        }
        catch (Throwable e)
        {
            NmgDebug.w(TAG, "Couldn't load FMOD shared libraries", e);
            fmodLoaded = false;
        }

        // Create fmod device.
        if (fmodLoaded && m_FModAudioDevice == null)
        {
            try
            {
                m_FModAudioDevice = new FMODAudioDevice();
                // Registration happens only after the device is built, so a failing constructor
                // leaves this object deaf to activity events. The mask covers START, STOP and
                // DESTROY, which releases the device before a re-created activity makes its own.
                NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_DESTROY);
            }
            catch (Exception e)
            {
                NmgDebug.e(TAG, "Couldn't load FMOD audio device", e);
            }
        }
    }

    // NmgSound methods

    /**
     * On create audio system.
     */
    public static void onCreate()
    {
        // Each call makes a new instance and runs the library loading again.
        s_instance = new NmgSound();
    }

    /**
     * On destroy audio system.
     */
    private void onDestroy(Activity context)
    {
        m_FModAudioDevice = null;
        s_instance = null;
    }

    /**
     * On Start audio system.
     */
    private void onStart(Activity context)
    {
        // Try to output sound with the media volume keys
        context.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts the FMODAudioDevice.
        if (m_FModAudioDevice != null)
        {
        	m_FModAudioDevice.start();
        }
    }

    /**
     * On Stop audio system.
     */
    private void onStop(Activity context)
    {
        // Stops the FMODAudioDevice.
        if (m_FModAudioDevice != null)
        {
        	m_FModAudioDevice.stop();
        }
    }

    // NmgActivityEventsReceiver

    @Override
    public boolean handleActivityEvents(int intEventUid, Activity context, Intent intent, Bundle extras)
    {
        switch (intEventUid)
        {
        case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
            onStart(context);
            break;
        case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP:
            onStop(context);
            break;
        case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_DESTROY:
            onDestroy(context);
            break;
        }

        // Returning true would stop first-handler-wins events. The START, STOP and DESTROY
        // broadcasts ignore it.
        return true;
    }
}
