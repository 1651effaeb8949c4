/*
 * POSTs crash report text to a URL and passes the HTTP status and response body back to native
 * code. SubmitCrashReport posts to the main looper, which starts a CrashReportAsyncTask with this
 * logger, the URL and the body. The task sends the request on a background thread and then calls
 * the native SubmitCrashReportResponse on the same logger instance.
 */
package org.nordemex.NmgCrashLogging;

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

import org.nordemex.NmgSystem.NmgDebug;

public class NmgInternalCrashLogger
{
    private static final String TAG = "NmgCrashLogging";

    static
    {
        // Hands the class object to native code once, when the class loads.
        onNativeInit(NmgInternalCrashLogger.class);
    }


    public NmgInternalCrashLogger()
    {

    }

    /**
     * True means only that the task was queued; the outcome arrives later through
     * SubmitCrashReportResponse.
     */
    public boolean SubmitCrashReport(final String url, final String data)
    {
        boolean result = false;

        try
        {
            final NmgInternalCrashLogger crashLogger = this;

            // AsyncTask must be started on the main thread, so the start is posted there and
            // callers may use any thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new CrashReportAsyncTask().execute(crashLogger, url, data);
                }
            });

            result = true;
        }
        catch (Exception e)
        {
            NmgDebug.e(TAG, "Failed to submit crash report.", e);
        }

        return result;
    }

    // *******
    // Events
    // *******

    private native void SubmitCrashReportResponse(int response, String data);

    /**
     * Params are logger, URL and body, in that order; the result is the HTTP status, or null if
     * none was read.
     */
    private static class CrashReportAsyncTask extends AsyncTask<Object, Void, Integer>
    {
        private NmgInternalCrashLogger m_crashLogger;
        private String m_responseData;

        @Override
        protected Integer doInBackground(final Object... params)
        {
            URL httpUrl;
            Integer responseCode = null;
            HttpURLConnection urlConnection = null;
            try
            {
                m_crashLogger = (NmgInternalCrashLogger)params[0];

                httpUrl = new URL((String)params[1]);
                urlConnection = (HttpURLConnection) httpUrl.openConnection();

                String postData = (String)params[2];

                urlConnection.setRequestMethod("POST");
                // Connecting and reading each time out after 15000 ms; a timeout before the status
                // is read yields a null result.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);

                urlConnection.connect();

                DataOutputStream wr = null;
                try
                {
                    wr = new DataOutputStream(urlConnection.getOutputStream());
                    // The body is sent as UTF-8, so text beyond ASCII arrives whole.
                    wr.write(postData.getBytes(StandardCharsets.UTF_8));
                    wr.flush();
                }
                finally
                {
                    if (wr != null)
                    {
                        wr.close();
                    }

                }

                responseCode = urlConnection.getResponseCode();
                // Kept as a fallback: if reading the body below throws, the status is still
                // reported, with this message in place of the body.
                m_responseData = urlConnection.getResponseMessage();

                InputStream response;
                // Statuses of 400 and up carry their body on the error stream, e.g. 500 reads
                // getErrorStream while 200 reads getInputStream.
                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    response = urlConnection.getErrorStream();
                } else {
                    response = urlConnection.getInputStream();
                }

                BufferedReader br = new BufferedReader(new InputStreamReader(response));
                StringBuilder data = new StringBuilder();
                String line;
                // Each line gets a trailing newline, so a body "ok" is stored as "ok\n".
                while ((line = br.readLine()) != null) {
                    data.append(line).append("\n");
                }
                br.close();
                m_responseData = data.toString();
                NmgDebug.v(TAG, "Response data:" + m_responseData);
            }
            catch (Exception e)
            {
                NmgDebug.e(TAG, "Failed to deliver crash report to server.", e);
            }
            finally
            {
                if(urlConnection != null)
                    urlConnection.disconnect();
            }

            return responseCode;
        }

        /**
         * Runs on the main thread; a null code skips the native callback entirely.
         */
        protected void onPostExecute(Integer response)
        {
            if (response != null)
            {
                m_crashLogger.SubmitCrashReportResponse(response.intValue(), m_responseData);
            }
        }
    }
    private static native void onNativeInit(Class<?> InternalCrashLoggerClass);
}
