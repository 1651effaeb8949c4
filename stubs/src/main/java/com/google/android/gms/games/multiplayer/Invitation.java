// Stand-in for Play Games services' Invitation (play-services-games): a multiplayer invitation
// that may come with a connection. The stand-ins send none.
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable
{
    String getInvitationId();
}
