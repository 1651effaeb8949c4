// Stand-in for Playhaven's request listener (com.playhaven.android.req).
package com.playhaven.android.req;

import android.content.Context;

import com.playhaven.android.PlayHavenException;

public interface RequestListener
{
    void handleResponse(Context context, String json);

    void handleResponse(Context context, PlayHavenException exception);
}
