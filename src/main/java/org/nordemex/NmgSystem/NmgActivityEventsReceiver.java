package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the activity events that <code>NmgActivityEventsBroadcast</code> broadcasts.
 */
public interface NmgActivityEventsReceiver
{
    /**
     * @return true when the event is handled; result, back and permission events then stop here.
     */
    boolean handleActivityEvents(int event, Activity activity, Intent intent, Bundle bundle);
}
