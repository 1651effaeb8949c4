/*
 * Removes a dismissed message from its group's stored message set so the next group summary from
 * DisplayNotification no longer lists it.
 */
package org.nordemex.NmgSystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class NmgNotificationCanceledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String groupID = intent.getStringExtra("groupId");

        SharedPreferences prefs = context.getSharedPreferences(NmgNotification.ACTIVE_NOTIFICATIONS_KEY, Context.MODE_PRIVATE);
        // The copy is required because getStringSet's result must not be modified; an unknown
        // group yields an empty set.
        Set<String> setMessages = new HashSet<>(prefs.getStringSet(groupID, new HashSet<>()));
        setMessages.remove(message);

        prefs.edit().putStringSet(groupID, setMessages).apply();
    }
}
