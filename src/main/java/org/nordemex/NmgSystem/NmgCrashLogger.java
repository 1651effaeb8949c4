/*
 * Sends crash reports to a server for native code and hands the server's reply back to it. Loading
 * the class registers it with the native side. SubmitCrashReport queues an AsyncTask on the main
 * thread. Its background step POSTs the body and collects the reply. Its completion step then
 * passes the status code and text to the native SubmitCrashReportResponse, and is skipped when no
 * status code was obtained.
 */
package org.nordemex.NmgSystem;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NmgCrashLogger {

    private static final String TAG = "NmgCrashLogger";

    static {
        // Runs once at class initialisation, so the native side gets the class before any instance
        // exists.
        onNativeInit(NmgCrashLogger.class);
    }

    private static native void onNativeInit(Class<?> crashLoggerClass);

    private static class CrashReportAsyncTask extends AsyncTask<Object, Void, Integer>
    {
        /**
         * Set in the background step and read in onPostExecute, carrying the caller across to the
         * reply callback.
         */
        private NmgCrashLogger m_crashLogger;
        /**
         * Holds the status message until the body is read, then the body; if reading the body
         * fails, the callback receives the status message.
         */
        private String m_responseData;

        @Override
        protected Integer doInBackground(Object... params) {
            // Stays null when the request fails before a status arrives, which makes onPostExecute
            // skip the native callback.
            Integer responseCode = null;

            HttpURLConnection urlConnection = null;

            try
            {
                m_crashLogger = (NmgCrashLogger) params[0];
                String url = (String) params[1];
                String postData = (String) params[2];

                URL connUrl = new URL(url);
                urlConnection = (HttpURLConnection) connUrl.openConnection();

                urlConnection.setRequestMethod("POST");

                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);

                urlConnection.connect();

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

                // The body is sent as UTF-8, so text beyond ASCII arrives whole.
                wr.write(postData.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();

                responseCode = urlConnection.getResponseCode();
                m_responseData = urlConnection.getResponseMessage();

                NmgDebug.i(TAG, "Response code:" + responseCode);
                NmgDebug.v(TAG, "Response message:" + m_responseData);

                InputStream inputStream;

                // Statuses of 400 and above carry their body on the error stream, because
                // getInputStream throws for them.
                if (responseCode >= 400)
                    inputStream = urlConnection.getErrorStream();
                else
                    inputStream = urlConnection.getInputStream();

                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

                String inputLine;
                StringBuilder response = new StringBuilder();

                // Each line, the last included, gets a trailing newline; an empty body gives an
                // empty string.
                while ((inputLine = in.readLine()) != null)
                    response.append(inputLine + "\n");

                in.close();

                m_responseData = response.toString();
                NmgDebug.v(TAG, "Response data:" + m_responseData);
            }
            catch (Exception ex)
            {
                NmgDebug.e(TAG, "Failed to deliver crash report to server.", ex);
            }
            finally
            {
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == null) return;
            // Runs on the main thread, so native code receives the reply there.
            m_crashLogger.SubmitCrashReportResponse(result, m_responseData);
        }
    }

    public boolean SubmitCrashReport(final String url, final String postData)
    {
        NmgDebug.i(TAG, "SubmitCrashReport");
        NmgDebug.v(TAG, "Url: " + url);
        NmgDebug.v(TAG, "Post-data: " + postData);

        final NmgCrashLogger crashLogger = this;

        boolean result = false;

        try
        {
            // Posting to the main looper lets callers use any thread, since an AsyncTask must be
            // executed on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new CrashReportAsyncTask().execute(crashLogger, url, postData);
                }
            });

            // True only means the task was queued; delivery is reported later through
            // SubmitCrashReportResponse.
            result = true;
        }
        catch(Exception ex)
        {
            NmgDebug.e(TAG, "Failed to submit crash report." , ex);
        }

        return result;
    }

    // Native methods
    private native void SubmitCrashReportResponse(int responseCode, String responseData);
}
