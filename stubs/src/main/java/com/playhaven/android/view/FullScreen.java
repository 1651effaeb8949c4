// Stand-in for Playhaven's full-screen activity (com.playhaven.android.view): shows a placement in a
// PlayHavenView and, when it is dismissed, finishes with RESULT_OK and the placement, its tag, the
// dismiss type and the data in the result's extras.
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.playhaven.android.Placement;
import com.playhaven.android.PlayHavenException;

public class FullScreen extends Activity
{
    public static Intent createIntent(Context context, String placementTag, int displayOptions)
    {
        return new Intent(context, FullScreen.class).putExtra("placementTag", placementTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final String placementTag = getIntent().getStringExtra("placementTag");
        setContentView(new PlayHavenView(this, placementTag, new PlayHavenListener()
        {
            public void viewFailed(PlayHavenView view, PlayHavenException exception)
            {
                setResult(RESULT_CANCELED, result(placementTag).putExtra("exception", exception));
                finish();
            }

            public void viewDismissed(PlayHavenView view, PlayHavenView.DismissType dismissType, Bundle data)
            {
                setResult(RESULT_OK, result(placementTag).putExtra("dismissType", dismissType).putExtra("data", data));
                finish();
            }
        }));
    }

    private static Intent result(String placementTag)
    {
        return new Intent().putExtra("placementTag", placementTag).putExtra("placement", new Placement(placementTag));
    }
}
