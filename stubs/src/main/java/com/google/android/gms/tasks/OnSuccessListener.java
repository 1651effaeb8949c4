// Stand-in for Google Play services' tasks API (play-services-tasks).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T>
{
    void onSuccess(T result);
}
