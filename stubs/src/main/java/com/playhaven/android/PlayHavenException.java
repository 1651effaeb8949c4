// Stand-in for Playhaven's error (com.playhaven.android).
package com.playhaven.android;

public class PlayHavenException extends Exception
{
    public PlayHavenException(String message)
    {
        super(message);
    }
}
