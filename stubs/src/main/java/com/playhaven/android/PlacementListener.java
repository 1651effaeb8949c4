// Stand-in for Playhaven's placement listener (com.playhaven.android).
package com.playhaven.android;

import android.os.Bundle;

import com.playhaven.android.view.PlayHavenView;

public interface PlacementListener
{
    void contentLoaded(Placement placement);

    void contentFailed(Placement placement, PlayHavenException exception);

    void contentDismissed(Placement placement, PlayHavenView.DismissType dismissType, Bundle data);
}
