// Stand-in for the Adjust SDK's LogLevel: how much the SDK logs.
package com.adjust.sdk;

public enum LogLevel
{
    /**
     * The SDK's DEBUG, INFO, WARN and ERROR levels are missing.
     */
    VERBOSE, ASSERT
}
