// Stand-in for Playhaven's placement view (com.playhaven.android.view): shows the placement's tag
// and a close button; closing it dismisses the placement (NoThanks) with no rewards in its data.
package com.playhaven.android.view;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PlayHavenView extends LinearLayout
{
    public enum DismissType
    {
        SelfClose, OptIn, Launch, NoThanks, Emergency, BackButton, Reward, Purchase
    }

    public PlayHavenView(Context context, String placementTag, PlayHavenListener listener)
    {
        super(context);
        setOrientation(VERTICAL);
        TextView content = new TextView(context);
        content.setText(placementTag);
        addView(content);
        Button close = new Button(context);
        close.setText(android.R.string.cancel);
        close.setOnClickListener(v -> listener.viewDismissed(this, DismissType.NoThanks, new Bundle()));
        addView(close);
    }
}
