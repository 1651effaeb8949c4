// Stand-in for Play Games services' GamesClient (play-services-games, new API). The stand-ins show
// no popups, so the view they would be drawn over is not kept.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;

public class GamesClient
{
    public Task<Void> setViewForPopups(View view)
    {
        return Task.forResult(null);
    }
}
