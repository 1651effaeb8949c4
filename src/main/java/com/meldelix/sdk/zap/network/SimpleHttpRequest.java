package com.meldelix.sdk.zap.network;

import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.zap.execution.AsyncExecutionBlock;
import com.meldelix.sdk.zap.execution.CompletionBlock;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * ExecutionBlock-based http request.
 */
public class SimpleHttpRequest {
    private static final String LOG_TAG = SimpleHttpRequest.class.getSimpleName();

    /**
     * mIsStarted is set under the instance lock, so only the first executeSynchronously call gets
     * past the start check. Later calls get an "AlreadyStarted" response.
     */
    private boolean mIsCancelled;
    private boolean mIsStarted;
    private String mMethod;
    private String mURL;

    // Optional connection state.
    private byte[] mBody;
    private String mContentType;
    private int mConnectionTimeout;
    private int mReadTimeout;

    /**
     * Creates an HttpRequest with the specified parameters.
     */
    public SimpleHttpRequest(String url, String method) {
        this(url, method, null, null);
    }

    public SimpleHttpRequest(String url, String method, byte[] body, String contentType) {
        // Timeouts are in milliseconds: 10 s to connect and 30 s to read.
        mConnectionTimeout = 10000;
        mReadTimeout = 30000;
        mIsCancelled = false;
        mIsStarted = false;
        mURL = url;
        mMethod = method;
        mBody = body;
        mContentType = contentType;
    }

    /**
     * The work runs on the given executor, and executeSynchronously makes the request there.
     */
    public void execute(Executor executor, CompletionBlock<SimpleHttpResponse> completionBlock) {
        executor.execute(new AsyncExecutionBlock<SimpleHttpResponse>(completionBlock) {
            @Override
            protected SimpleHttpResponse execute() {
                return executeSynchronously();
            }
        });
    }

    /**
     * Call this before the request executes, because the body and content type are read after the
     * started flag is set.
     */
    public void setBody(byte[] body, String contentType) {
        mBody = body;
        mContentType = contentType;
    }

    /**
     * Request failures never escape as exceptions. They become a response with status -1, and the
     * connection is disconnected on every path.
     */
    public SimpleHttpResponse executeSynchronously() {
        synchronized (this) {
            // Return cancelled if we were indeed cancelled.
            if (mIsCancelled) {
                return createCancelledResponse();
            }

            // Not valid if this request was already started.
            if (mIsStarted) {
                return new SimpleHttpResponse("AlreadyStarted");
            }

            // Mark request as started.
            mIsStarted = true;
        }

        // A null body means no output stream and no Content-Length or Content-Type header. An
        // empty array still sends Content-Length 0.
        boolean isOutputChannelNeeded = (null != mBody);
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(mURL).openConnection();

            // Return cancelled if we were cancelled between creating the connection and continuing.
            if (mIsCancelled) {
                return createCancelledResponse();
            }

            urlConnection.setDoOutput(isOutputChannelNeeded);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod(mMethod);
            urlConnection.setConnectTimeout(mConnectionTimeout);
            urlConnection.setReadTimeout(mReadTimeout);

            // Set Accept-Encoding header.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");

            if (isOutputChannelNeeded) {
                urlConnection.setRequestProperty("Content-Length", String.valueOf(mBody.length));
                // Content-Type is left out when it is null or empty.
                if (!TextUtils.isEmpty(mContentType)) {
                    urlConnection.setRequestProperty("Content-Type", mContentType);
                }
            }

            // Connect, but return cancelled if we were cancelled in the middle of connect().
            urlConnection.connect();
            if (mIsCancelled) {
                return createCancelledResponse();
            }

            // Send body data over the HTTP output channel.
            if (isOutputChannelNeeded) {
                // Closing the stream flushes the buffered bytes. A failed close is only logged,
                // and the request goes on to read the response.
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                try {
                    out.write(mBody);
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.w(LOG_TAG, "Exception closing HTTP outputstream to " + mURL, e);
                    }
                }
            }

            // Return cancelled if we were cancelled in the middle of writing to output channel.
            if (mIsCancelled) {
                return createCancelledResponse();
            }

            // Wait for response, and then convert it to a SimpleHttpResponse and return it.
            return SimpleHttpResponse.readResponse(urlConnection);
        } catch (Exception e) {
            // Any failure, including a malformed URL, an invalid method or an error status from
            // readResponse, ends up here as an error response.
            Log.w(LOG_TAG, "Exception executing HTTP request to " + mURL, e);
            return new SimpleHttpResponse(e);
        } finally {
            if (null != urlConnection) {
                // This also runs after the early cancelled returns.
                urlConnection.disconnect();
            }
        }
    }

    protected static SimpleHttpResponse createCancelledResponse() {
        return new SimpleHttpResponse("Cancelled");
    }
}
