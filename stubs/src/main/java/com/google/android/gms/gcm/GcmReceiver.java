// Stand-in for Google Cloud Messaging's receiver (play-services-gcm): the base of the broadcast
// receiver that gets push messages (action com.google.android.c2dm.intent.RECEIVE). The app's
// subclass handles them itself.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;

public abstract class GcmReceiver extends BroadcastReceiver
{
}
