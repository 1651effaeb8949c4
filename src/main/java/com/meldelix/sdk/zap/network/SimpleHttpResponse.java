/*
 * Holds the outcome of an HTTP exchange as a status code, a status message and raw body bytes, and
 * turns those bytes into a String or a JSONObject on request. readResponse builds one from a live
 * connection by reading the code, then the message, then the body, undoing gzip when the server
 * declares it. The other constructors record outcomes that never produced an HTTP reply, and these
 * carry status -1.
 */
package com.meldelix.sdk.zap.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of an http response.
 */
public class SimpleHttpResponse {
    private static final String LOG_TAG = SimpleHttpResponse.class.getSimpleName();

    private final byte[] mBody;
    private final int mStatusCode;
    private final String mStatusMessage;

    /**
     * The order is fixed: status, then message, then body. An IOException from the body stream is
     * not caught here and reaches the caller.
     */
    public static SimpleHttpResponse readResponse(HttpURLConnection urlConnection) throws IOException {
        int statusCode = readCode(urlConnection);
        String message = readMessage(urlConnection);
        byte[] body = readBody(urlConnection);
        return new SimpleHttpResponse(statusCode, message, body);
    }

    /**
     * Status -1 marks a result with no HTTP reply, such as the Cancelled and AlreadyStarted
     * results built by SimpleHttpRequest; the body stays null.
     */
    public SimpleHttpResponse(String statusMessage) {
        this(-1, statusMessage, null);
    }

    /**
     * The status message is the exception's message, which can be null.
     */
    public SimpleHttpResponse(Exception error) {
        this(error.getMessage());
    }

    public SimpleHttpResponse(int statusCode, String statusMessage, byte[] body) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
        mBody = body;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    public JSONObject getBodyAsJSONObject(String charsetName) throws JSONException, UnsupportedEncodingException {
        String body = getBodyAsString(charsetName);
        return (null == body) ? null : new JSONObject(body);
    }

    public String getBodyAsString(String charsetName) throws UnsupportedEncodingException {
        return (null == mBody) ? null : new String(mBody, charsetName);
    }

    public String getBodyAsString() {
        // Decodes with the platform default charset; a null body gives null rather than an empty
        // string.
        return (null == mBody) ? null : new String(mBody);
    }

    public static int readCode(HttpURLConnection urlConnection) {
        try {
            return urlConnection.getResponseCode();
        } catch (IOException e) {
            Log.w(LOG_TAG, "Exception getting resposneCode from urlConnection", e);
            // When the status cannot be read, this logs and reports 401 instead of throwing.
            return HttpURLConnection.HTTP_UNAUTHORIZED;
        }
    }

    public static String readMessage(HttpURLConnection urlConnection) {
        try {
            return urlConnection.getResponseMessage();
        } catch (IOException e) {
            Log.w(LOG_TAG, "Exception getting responseMessage from urlConnection", e);
            return null;
        }
    }

    public static byte[] readBody(URLConnection urlConnection) throws IOException {
        InputStream in = new BufferedInputStream(getResponseInputStream(urlConnection));
        try {
            return readInputStream(in);
        } finally {
            in.close();
        }
    }

    protected static byte[] readInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // Loops until read returns -1; a 2500-byte stream might arrive as 1024, 1024 and then 452
        // bytes before that.
        while (0 <= (count = in.read(buffer))) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    protected static InputStream getResponseInputStream(URLConnection urlConnection) throws IOException {
        String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
        // The header is compared without case, so both gzip and GZIP get a decompressing stream;
        // any other or absent encoding returns the raw stream.
        if ("gzip".equalsIgnoreCase(contentEncoding)) {
            return new GZIPInputStream(urlConnection.getInputStream());
        }
        return urlConnection.getInputStream();
    }
}
