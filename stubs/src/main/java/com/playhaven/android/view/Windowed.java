// Stand-in for Playhaven's windowed placement (com.playhaven.android.view): a dialog with a
// PlayHavenView that closes itself when the placement is dismissed.
package com.playhaven.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.playhaven.android.PlayHavenException;

public class Windowed extends Dialog
{
    public Windowed(Context context, String placementTag, PlayHavenListener listener)
    {
        super(context);
        setContentView(new PlayHavenView(context, placementTag, new PlayHavenListener()
        {
            public void viewFailed(PlayHavenView view, PlayHavenException exception)
            {
                dismiss();
                listener.viewFailed(view, exception);
            }

            public void viewDismissed(PlayHavenView view, PlayHavenView.DismissType dismissType, Bundle data)
            {
                dismiss();
                listener.viewDismissed(view, dismissType, data);
            }
        }));
    }
}
