/*
 * Forwards each broadcast intent, unchanged, as queued work for NmgNotificationReceiverService
 * under that service's JOB_ID; onReceive does nothing else.
 */
package org.nordemex.NmgSystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that NmgNotification.ScheduleLocalNotification arms, and BOOT_COMPLETED;
 * hands each intent to NmgNotificationReceiverService.
 */
public class NmgNotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		NmgNotificationReceiverService.enqueueWork(context, NmgNotificationReceiverService.class, NmgNotificationReceiverService.JOB_ID, intent);
	}
}
