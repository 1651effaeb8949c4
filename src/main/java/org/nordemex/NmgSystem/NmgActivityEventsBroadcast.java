/*
 * Keeps a static, ordered list of receivers, each paired with a bitmask of the activity events it
 * wants, and hands each lifecycle call from the activity to the matching receivers in registration
 * order. START, STOP, PAUSE, RESUME, DESTROY and SAVE_INSTANCE_STATE go to every matching
 * receiver, and their return values are ignored. NEW_INTENT, RESULT, BACK_PRESSED and
 * PERMISSION_RESULT stop at the first receiver that returns true. For the last three of those,
 * that true is passed back so the activity can skip its default handling. The list is shared
 * static state, so registrations outlive any single activity instance.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

/**
 * <p>
 * Listens for activity's OS events and broadcasts them across the system using
 * the <code>NmgActivityEventsReceiver</code> interface.
 */
public class NmgActivityEventsBroadcast
{
    //
    // Members / Fields
    //
    private static final String TAG = "NmgActivityEventsBroadcast";
    /**
     * Single-bit flags, each double the one before: START=1, STOP=2, PAUSE=4, RESUME=8,
     * NEW_INTENT=16, RESULT=32, DESTROY=64, BACK_PRESSED=128, SAVE_INSTANCE_STATE=256,
     * PERMISSION_RESULT=512. Combine them with |; for example START|STOP|DESTROY gives 67.
     */
    public static final int EVENT_NONE = 0;
    public static final int EVENT_ON_ACTIVITY_START = 1;
    public static final int EVENT_ON_ACTIVITY_STOP = 2 * EVENT_ON_ACTIVITY_START;
    public static final int EVENT_ON_ACTIVITY_PAUSE = 2 * EVENT_ON_ACTIVITY_STOP;
    public static final int EVENT_ON_ACTIVITY_RESUME = 2 * EVENT_ON_ACTIVITY_PAUSE;
    public static final int EVENT_ON_ACTIVITY_NEW_INTENT = 2 * EVENT_ON_ACTIVITY_RESUME;
    public static final int EVENT_ON_ACTIVITY_RESULT = 2 * EVENT_ON_ACTIVITY_NEW_INTENT;
    public static final int EVENT_ON_ACTIVITY_DESTROY = 2 * EVENT_ON_ACTIVITY_RESULT;
    public static final int EVENT_ON_ACTIVITY_BACK_PRESSED = 2 * EVENT_ON_ACTIVITY_DESTROY;
    public static final int EVENT_ON_ACTIVITY_SAVE_INSTANCE_STATE = 2 * EVENT_ON_ACTIVITY_BACK_PRESSED;
    public static final int EVENT_ON_REQUEST_PERMISSION_RESULT = 2 * EVENT_ON_ACTIVITY_SAVE_INSTANCE_STATE;
    /**
     * Container of broadcast event listeners.
     */
            private static Vector<EventListener> s_registeredEventListeners = new Vector<EventListener>();

    // public methods

    /**
     * Registers a listener on the broadcast list.
     * 
     * @param a_receiver
     *            The listener on the broadcast list.
     * @param a_reactsToEventTypes
     *            Mask of events caught by the listener.
     */
            public static void RegisterEventsListener(final NmgActivityEventsReceiver a_receiver, final int a_reactsToEventTypes)
    {
        // No duplicate check: registering the same receiver twice adds two entries, and that
        // receiver is then called twice for each matching event.
        final EventListener listener = new EventListener();
        listener.m_receiver = a_receiver;
        listener.m_reactsToEventTypes = a_reactsToEventTypes;

        s_registeredEventListeners.add(listener);
    }

    /**
     * Unregisters a listener from the broadcast list.
     * 
     * @param a_receiver
     *            The listener to unregister.
     */
            public static void UnregisterEventsListener(final NmgActivityEventsReceiver a_receiver)
    {
        EventListener listener = null;
        // Matches by object identity and stops at the first entry found, so a receiver registered
        // twice keeps its second entry after one unregister.
        for (int i = 0; i < s_registeredEventListeners.size(); ++i)
        {
            final EventListener listenerIt = s_registeredEventListeners.get(i);
            if (listenerIt.m_receiver == a_receiver)
            {
                listener = s_registeredEventListeners.get(i);
                break;
            }
        }

        if (listener != null)
        {
            // The mask is zeroed before removal, so any code still holding this entry sees it
            // react to no event.
            listener.m_reactsToEventTypes = EVENT_NONE;
            // EventListener does not override equals, so this removes exactly the entry found
            // above.
            s_registeredEventListeners.removeElement(listener);
        }
    }

    /**
     * OnStart activity event
     */
            static void onStart(final Activity a_context, final Intent a_intent)
    {
        NmgDebug
                .v(TAG, "onStart");
        // size() is re-read on every pass. A receiver registered during the walk is reached in the
        // same walk, and an entry removed during it shifts the later entries down one index.
        for (int i = 0; i < s_registeredEventListeners.size(); ++i)
        {
            // Bits sit below the sign bit, so a result > 0 means the bit is set. With mask 67: 67
            // & 1 = 1, so START is delivered, while 67 & 4 = 0, so PAUSE is skipped.
            if ((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_START) > 0)
            {
                // The return value is ignored, so every matching receiver gets START.
                s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(
                        EVENT_ON_ACTIVITY_START, a_context, a_intent, null);
            }
        }
    }

    /**
     * OnNewIntent activity event
     */
            static void onNewIntent(final Activity a_context, final Intent a_intent)
    {
        NmgDebug
                .v(TAG, "onNewIntent");
        for (int i = 0; i < s_registeredEventListeners.size(); ++i)
        {
            if ((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_NEW_INTENT) > 0)
            {
                // Stop broadcasting event when a listener has handled it.
                if (s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(
                        EVENT_ON_ACTIVITY_NEW_INTENT, a_context, a_intent, null))
                {
                    // Ends the walk at the first receiver that returns true; the method is void,
                    // so the caller cannot tell whether anyone handled the intent.
                    break;
                }
            }
        }
    }

    /**
     * OnActivityResult activity event
     */
            static boolean onActivityResult(final Activity a_context, final int a_requestCode, final int a_resultCode, final Intent a_data)
    {
        NmgDebug
                .v(TAG, "onActivityResult");

        // When there is data with extras, the extras are cloned so the two keys added below go
        // into this copy; otherwise an empty Bundle is used. Either way receivers always get a
        // non-null Bundle.
        Bundle extras = null;
        if (a_data != null && a_data.getExtras() != null)
        {
            extras = (Bundle) a_data.getExtras().clone();
        }

        if (extras == null)
        {
            extras = new Bundle();
        }

        // Any key of the same name in the result's own extras is overwritten by these values.
        extras.putInt("requestCode", a_requestCode);
        extras.putInt("resultCode", a_resultCode);

        for (int i = 0; i < s_registeredEventListeners.size(); ++i)
        {
            if ((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_RESULT) > 0)
            {
                // Stop broadcasting event when a listener has handled it.
                if (s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(
                        EVENT_ON_ACTIVITY_RESULT, a_context, a_data, extras))
                {
                    // Returning true makes the activity skip super.onActivityResult.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * OnResume activity event
     */
            public static boolean onResume(final Activity a_context)
    {
        NmgDebug
                .v(TAG, "onResume");
        // Every matching receiver is called; the method returns false regardless.
        for (int i = 0; i < s_registeredEventListeners.size(); ++i)
        {
            if ((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_RESUME) > 0)
            {
                s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(
                        EVENT_ON_ACTIVITY_RESUME, a_context, null, null);
            }
        }
        return false;
    }

    /**
     * OnPause activity event
     */
            public static boolean onPause(final Activity a_context)
    {
        NmgDebug
                .v(TAG, "onPause");
        for (int i = 0; i < s_registeredEventListeners.size(); ++i)
        {
            if ((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_PAUSE) > 0)
            {
                s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(
                        EVENT_ON_ACTIVITY_PAUSE, a_context, null, null);
            }
        }
        return false;
    }

    /**
     * OnStop activity event
     */
            static void onStop(final Activity a_context)
    {
        NmgDebug
                .v(TAG, "onStop");
        // Same delivery as START: every matching receiver is called and none can stop the walk.
        for (int i = 0; i < s_registeredEventListeners.size(); ++i)
        {
            if ((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_STOP) > 0)
            {
                s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(
                        EVENT_ON_ACTIVITY_STOP, a_context, null, null);
            }
        }
    }

    /**
     * OnDestroy activity event
     */
            public static boolean onDestroy(final Activity a_context)
    {
        NmgDebug
                .v(TAG, "onDestroy");
        for (int i = 0; i < s_registeredEventListeners.size(); ++i)
        {
            // Runs after the activity's super.onDestroy; NmgSound, for example, drops its audio
            // device here.
            if ((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_DESTROY) > 0)
            {
                s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(
                        EVENT_ON_ACTIVITY_DESTROY, a_context, null, null);
            }
        }
        return false;
    }

    /**
     * OnBackPressed activity event
     */
            static boolean onBackPressed(final Activity a_context)
    {
        NmgDebug
                .v(TAG, "onBackPressed");
        for (int i = 0; i < s_registeredEventListeners.size(); ++i)
        {
            if ((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_BACK_PRESSED) > 0)
            {
                // Stop broadcasting event when a listener has handled it.
                if (s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(
                        EVENT_ON_ACTIVITY_BACK_PRESSED, a_context, null, null))
                {
                    // True makes the activity drop its default back handling.
                    return true;
                }
            }
        }
        // No receiver consumed the event, so the activity runs its default back behaviour.
        return false;
    }

    /**
     * OnSaveInstanceState activity event
     */
            static void onSaveInstanceState(final Activity a_context, Bundle savedInstanceState)
    {
        NmgDebug
                .v(TAG, "onSaveInstanceState");
        // A for-each over a Vector uses a fail-fast iterator, so registering or unregistering from
        // inside one of these handlers throws ConcurrentModificationException at the next step.
        for (final EventListener listener : s_registeredEventListeners)
        {
            if ((listener.m_reactsToEventTypes & EVENT_ON_ACTIVITY_SAVE_INSTANCE_STATE) > 0)
            {
                listener.m_receiver.handleActivityEvents(EVENT_ON_ACTIVITY_SAVE_INSTANCE_STATE, a_context, null, null);
            }
        }
    }

    /**
     * On onRequestPermissionsResult activity event
     */
    public static boolean onRequestPermissionsResult(final Activity a_context, final int a_requestCode, final String[] a_permissions, final int[] a_grantResults)
    {
        // No intent exists for this event, so receivers get the results only through these extras
        // and receive a null intent argument.
        Bundle extras = new Bundle();

        extras.putInt("requestCode", a_requestCode);
        extras.putStringArray("permissions", a_permissions);
        extras.putIntArray("grantResults", a_grantResults);

        // Same fail-fast iterator as in onSaveInstanceState: changing the list from inside a
        // handler throws ConcurrentModificationException.
        for (final EventListener listener : s_registeredEventListeners)
        {
            if ((listener.m_reactsToEventTypes & EVENT_ON_REQUEST_PERMISSION_RESULT) > 0)
            {
                // Stop broadcasting event when a listener has handled it.
                if (listener.m_receiver.handleActivityEvents(
                        EVENT_ON_REQUEST_PERMISSION_RESULT, a_context, null, extras))
                {
                    // True makes the activity skip super.onRequestPermissionsResult.
                    return true;
                }
            }
        }
        return false;
    }

    //
    // EventListener
    //
    private static class EventListener
    {
        NmgActivityEventsReceiver m_receiver = null;
        /**
         * An entry reacts to nothing until its mask is set; RegisterEventsListener always sets it.
         */
        int m_reactsToEventTypes = EVENT_NONE;

        public EventListener()
        {
        }

    }
}
