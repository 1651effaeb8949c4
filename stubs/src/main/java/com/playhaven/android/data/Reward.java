// Stand-in for Playhaven's reward (com.playhaven.android.data): what a placement granted. The
// stand-in's content grants none, so it makes none.
package com.playhaven.android.data;

import android.os.Parcelable;

public abstract class Reward implements Parcelable
{
}
