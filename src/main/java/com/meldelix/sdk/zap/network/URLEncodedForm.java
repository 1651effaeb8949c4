/*
 * Accumulates name=value pairs joined by & into URL-encoded form text, and returns it as bytes in
 * the chosen charset, which is UTF-8 by default.
 */
package com.meldelix.sdk.zap.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * StringBuilder for building URLEncoded form data.
 */
public class URLEncodedForm {
    private final StringBuilder mStringBuilder;
    private final String mCharsetName;

    public URLEncodedForm(String charsetName) {
        mStringBuilder = new StringBuilder();
        mCharsetName = charsetName;
    }

    public URLEncodedForm() {
        this("UTF-8");
    }

    public void append(String name, String value) throws UnsupportedEncodingException {
        // Names and values are percent-encoded as UTF-8 here whatever charset was given; that
        // charset only affects getBytes.
        appendEncodedPair(URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(value, "UTF-8"));
    }

    public void appendEncodedPair(String name, String value) {
        // Only pairs after the first get a leading &, so appending a=1 and then b=2 gives a=1&b=2.
        if (mStringBuilder.length() > 0) {
            mStringBuilder.append('&');
        }
        mStringBuilder.append(name).append('=').append(value);
    }

    public byte[] getBytes() throws UnsupportedEncodingException {
        return toString().getBytes(mCharsetName);
    }

    @Override
    public String toString() {
        return mStringBuilder.toString();
    }
}
