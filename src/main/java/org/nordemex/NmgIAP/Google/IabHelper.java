/*
 * Formats a billing response code as "code:text" by indexing a fixed table.
 */
package org.nordemex.NmgIAP.Google;

/**
 * In-app billing helpers: the text of the billing service's response codes, for the log.
 */
public class IabHelper
{
    private static final String[] RESPONSE_DESCRIPTIONS = {
        "OK",
        "User canceled",
        "Service unavailable",
        "Billing unavailable",
        "Item unavailable",
        "Developer error",
        "Error",
        "Item already owned",
        "Item not owned",
    };

    public static String getResponseDesc(int code)
    {
        // Codes 0 to 8 index the table, e.g. 7 gives "7:Item already owned"; negative and larger
        // codes take the fallback text.
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length)
            return code + ":" + RESPONSE_DESCRIPTIONS[code];
        return code + ":Unknown response code";
    }
}
