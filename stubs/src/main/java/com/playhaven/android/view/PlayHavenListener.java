// Stand-in for Playhaven's view listener (com.playhaven.android.view).
package com.playhaven.android.view;

import android.os.Bundle;

import com.playhaven.android.PlayHavenException;

public interface PlayHavenListener
{
    void viewFailed(PlayHavenView view, PlayHavenException exception);

    void viewDismissed(PlayHavenView view, PlayHavenView.DismissType dismissType, Bundle data);
}
