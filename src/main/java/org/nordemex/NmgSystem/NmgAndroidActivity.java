package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;

/**
 * {@link android.app.Activity} derivative that forwards its lifecycle events
 * to NmgActivityEventsBroadcast and notifies native code on creation.
 */
public class NmgAndroidActivity extends Activity
{
    private static final String TAG = "NmgAndroidActivity";


    /**
     * Initialize the activity.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        NmgDebug.v(TAG, "onCreate");

        // The native implementation may be missing; report it instead of crashing.
        try
        {
            // Load activity methods
            onNativeCreate(NmgAndroidActivity.class, savedInstanceState);

        } catch (java.lang.UnsatisfiedLinkError e) {
            // Without the native library the activity keeps running, but native code never
            // receives onNativeCreate.
            NmgDebug.e(TAG, "Native implementation of NmgAndroidActivity.onNativeCreate not found.", e);
        }

        // Set the output surface to support 16bit/RGB pixel format (565)
        getWindow().setFormat(PixelFormat.RGB_565);
    }


    /**
     * Start the activity.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onStart()
    {
        // Each lifecycle callback calls super before forwarding to NmgActivityEventsBroadcast, so
        // listeners run after the framework's own handling.
        super.onStart();

        NmgDebug.v(TAG, "onStart");

        // getIntent() returns the launching intent, since onNewIntent here never calls setIntent;
        // later intents reach listeners only through onNewIntent.
        NmgActivityEventsBroadcast.onStart(this, getIntent());
    }


    /**
     * Handle a new intent delivered while the activity is active.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        NmgDebug.v(TAG, "onNewIntent");

        NmgActivityEventsBroadcast.onNewIntent(this, intent);
    }


    /**
     * Report the result of previous startActivity() calls.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        NmgDebug.v(TAG, "onActivityResult: [requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data + "]");

        boolean handled = NmgActivityEventsBroadcast.onActivityResult(this, requestCode, resultCode, data);

        // The default handling runs only when no listener took the result, so handled results
        // never reach the base class.
        if (!handled)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Resume the activity state.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        NmgDebug.v(TAG, "onResume");

        NmgActivityEventsBroadcast.onResume(this);
    }


    /**
     * Pause the activity state.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        NmgDebug.v(TAG, "onPause");

        NmgActivityEventsBroadcast.onPause(this);
    }


    /**
     * Stop the activity state.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        NmgDebug.v(TAG, "onStop");

        NmgActivityEventsBroadcast.onStop(this);
    }


    /**
     * Destroy the activity state.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        NmgDebug.v(TAG, "onDestroy");

        NmgActivityEventsBroadcast.onDestroy(this);
    }


    /**
     * Handle the UI back button press.
     *
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed()
    {
        NmgDebug.v(TAG, "onBackPressed");

        boolean handled = NmgActivityEventsBroadcast.onBackPressed(this);

        // Unless a listener consumes the press, the default back behaviour finishes the activity.
        if (!handled)
        {
            super.onBackPressed();
        }
    }


    /**
     * Save the activity state.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The base class stores its view state first, so listeners write into a bundle that
        // already holds it.
        super.onSaveInstanceState(savedInstanceState);

        NmgDebug.v(TAG, "onSaveInstanceState");

        NmgActivityEventsBroadcast.onSaveInstanceState(this, savedInstanceState);
    }


    /**
     * Receive permission related results.
     *
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        NmgDebug.v(TAG, "onRequestPermissionsResult: [requestCode=" + requestCode + ", permissions=" + permissions + ", grantResults=" + grantResults + "]");

        boolean handled = NmgActivityEventsBroadcast.onRequestPermissionsResult(this, requestCode, permissions, grantResults);

        if (!handled)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Implemented in native code; receives this class and the saved state, which is null on a
     * fresh start.
     */
    private native void onNativeCreate(Class<?> clazz, Bundle savedInstanceState);    
}
