/*
 * A NativeActivity that relays each lifecycle callback to NmgActivityEventsBroadcast so other
 * components can hook in. It also remembers the window's display cutout. For start, resume, pause,
 * stop, destroy, new intent and save state, the superclass runs first and the listeners after. For
 * activity results, permission results and back presses, the listeners run first, and the
 * superclass runs only if none of them consumed the event. onCreate calls the native hook before
 * the superclass sets up the native activity.
 */
package org.nordemex.NmgSystem;

import android.app.NativeActivity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;

import java.util.Arrays;

/**
 * This class is derived from the NativeActivity.
 * It allows other Java components to hook their own SDK's events to the Activity.
 */
public class NmgAndroidNativeActivity extends NativeActivity
{
    // Fields
    private static final String TAG = "NmgAndroidNativeActivity";
    /**
     * Null until the first window insets arrive, and it may stay null when the insets carry no
     * cutout; getDisplayCutouts covers both cases.
     */
    private DisplayCutoutCompat m_displayCutouts;

    // Activity Events
    //
    // Overriden methods are broadcasted to the Activity Events system.
    // Some events may be neutralised as the Activity and its plugins may want to handle their native 
    // gesture their own way (like the back button).
    //
    @Override
    protected void onCreate(Bundle a_savedInstanceState)
    {
        NmgDebug.v(TAG, "onCreate");
        
        try
        {
            // Runs before super.onCreate, so the native side sees the saved state first. A missing
            // native implementation is only logged, and startup carries on.
            onNativeCreate(NmgAndroidNativeActivity.class, a_savedInstanceState);
        }
        catch (UnsatisfiedLinkError e)
        {
            NmgDebug.e(TAG, "Native implementation of NmgAndroidNativeActivity.onNativeCreate not found.", e);
        }

        super.onCreate(a_savedInstanceState);

        // Stores the latest cutout on every insets pass and returns the insets unchanged, so the
        // default inset handling still applies.
        ViewCompat.setOnApplyWindowInsetsListener(this.getWindow().getDecorView(), (view, windowInsets) -> {
            m_displayCutouts = windowInsets.getDisplayCutout();
            return windowInsets;
        });
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // Listeners get the activity's current intent, which onNewIntent keeps up to date.
        NmgActivityEventsBroadcast.onStart(this, this.getIntent());
    }
    
    @Override
    protected void onNewIntent(Intent a_intent)
    {
        super.onNewIntent(a_intent);
        NmgDebug.v(TAG, "onNewIntent");

        // Keep intent updated.
        this.setIntent(a_intent);

        // Runs after setIntent, so a listener calling getIntent sees the same new intent it is
        // handed.
        NmgActivityEventsBroadcast.onNewIntent(this, a_intent);
    }

    @Override
    protected void onActivityResult(int a_requestCode, int a_resultCode, Intent a_data)
    {
        String dataMsg = "[requestCode=" + a_requestCode + ", " + "resultCode=" + a_resultCode + ", " + "data=" + a_data + "]";
        NmgDebug.v(TAG, "onActivityResult: " + dataMsg);

        // The superclass handles the result only when no listener returned true.
        if (!NmgActivityEventsBroadcast.onActivityResult(this, a_requestCode, a_resultCode, a_data))
        {
            super.onActivityResult(a_requestCode, a_resultCode, a_data);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs before the RESUME broadcast, so listeners see the window after this call.
        NmgSystem.SetImmersiveStickyIfNeeded(this);

        NmgActivityEventsBroadcast.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        NmgActivityEventsBroadcast.onPause(this);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        NmgActivityEventsBroadcast.onStop(this);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The superclass is already destroyed when listeners get DESTROY.
        NmgActivityEventsBroadcast.onDestroy(this);
    }
    
    @Override
    public void onBackPressed()
    {
        // Drops the onBackPressed event if an Activity component has neutralised it.
        if (!NmgActivityEventsBroadcast.onBackPressed(this))
        {
            // Reached only when no back-pressed listener returned true.
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle a_savedInstanceState)
    {
        super.onSaveInstanceState(a_savedInstanceState);
        NmgActivityEventsBroadcast.onSaveInstanceState(this, a_savedInstanceState);
    }
    
    @Override
    public void onRequestPermissionsResult(final int a_requestCode, final String[] a_permissions, final int[] a_grantResults)
    {
        String dataMsg = "[requestCode=" + a_requestCode + ", permissions[]=" + Arrays.toString(a_permissions) + ", grantResults[]=" + Arrays.toString(a_grantResults) + "]";
        NmgDebug.v(TAG, "onRequestPermissionsResult: " + dataMsg);

        if (!NmgActivityEventsBroadcast.onRequestPermissionsResult(this, a_requestCode, a_permissions, a_grantResults))
        {
            // The superclass handles the permission result only when no listener returned true.
            super.onRequestPermissionsResult(a_requestCode, a_permissions, a_grantResults);
        }
    }

	DisplayCutoutCompat getDisplayCutouts()
	{
        // Falls back to an empty cutout with zero safe insets, so callers never receive null, even
        // before any insets have arrived.
        return m_displayCutouts != null ? m_displayCutouts : new DisplayCutoutCompat(new Rect(), null);
    }

    // Static natives
    private native void onNativeCreate(Class<?> a_class, Bundle a_savedInstanceState);
}
