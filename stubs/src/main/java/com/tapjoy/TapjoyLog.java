// Stand-in for Tapjoy's legacy log switch (com.tapjoy): the stand-in logs nothing.
package com.tapjoy;

public class TapjoyLog
{
    public static void enableLogging(boolean enable)
    {
    }
}
