// Stand-in for Amazon Device Messaging's receiver: hands each ADM intent (registration or message)
// on to the app's ADMMessageHandlerBase service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver
{
    private final Class<? extends ADMMessageHandlerBase> m_handler;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handler)
    {
        m_handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.startService(new Intent(intent).setClass(context, m_handler));
    }
}
