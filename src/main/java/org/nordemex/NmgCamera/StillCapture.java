/*
 * Takes one still photo through the system image-capture activity and hands native code a
 * downscaled copy as an int pixel array. TakePicture creates an empty temp PNG file, passes its
 * Uri as the capture output and starts the activity with the NMG_CAMERA_CAPTURE request code. The
 * result comes back through the activity-events broadcast to handleActivityEvents. On success, a
 * background task decodes and scales the file and calls CaptureSuccess; on a non-OK result or a
 * processing error, CaptureFailed is called.
 */
package org.nordemex.NmgCamera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgSystem;

//-----------------------------------------------------------------------------
public class StillCapture
  implements NmgActivityEventsReceiver
{
  private static final String TAG = "StillCapture";

  private Activity m_activity;
  private long m_captureObj;

  /**
   * Absolute path of the temp file from the latest TakePicture. It is read when the result
   * arrives, so only the most recent request is processed.
   */
  private String m_captureCache;

  // -------------------------------------------------------------------------
  public
  StillCapture()
  { m_captureObj = 0; m_captureCache = null; }

  // -------------------------------------------------------------------------
  public void
  Initialise(final Activity activity, final long captureObj)
  {
    // The activity is later used to start the capture intent and to obtain the ContentResolver for
    // decoding.
    m_activity = activity;
    m_captureObj = captureObj;
    // The results arrive through handleActivityEvents as AE_ACTIVITY_RESULT.
    NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);
  }

  // -------------------------------------------------------------------------
  public void
  Deinitialise()
  {
    // Only stops event delivery. A capture already in flight can still complete through its
    // background task.
    NmgActivityEventsBroadcast.UnregisterEventsListener(this);
  }

  // -------------------------------------------------------------------------
  public boolean
  TakePicture()
  {
    // Returns true once the capture activity is launched. The picture arrives later through
    // handleActivityEvents.
    boolean ret = true;
    try
    {
      String path = NmgSystem.GetExternalFilesDir(m_activity);
      // Falls back to internal storage when GetExternalFilesDir returns null.
      if (path == null) { path = NmgSystem.GetFilesDir(m_activity); }
      // createTempFile creates an empty file with a unique name, which the camera app is then
      // asked to overwrite.
      File picture = File.createTempFile("StillCapture", ".png", new File(path));
      picture.mkdirs();
      picture.deleteOnExit(); //< Delete the cache when the VM exits
      // Ensures a regular file exists at the path before its Uri is handed to the camera app.
      if (!picture.exists() || picture.isDirectory()) { throw new FileNotFoundException("Unable to create temporary cache file for still capture."); }
      m_captureCache = picture.getAbsolutePath();

      final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture));
      intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
      // NMG_CAMERA_CAPTURE is the request code that handleActivityEvents matches to recognise this
      // result.
      m_activity.startActivityForResult(intent, NMG_CAMERA_CAPTURE);
    }
    catch (Exception e) { NmgDebug.e(TAG, "TakePicture encountered exception.", e); ret = false; }
    return ret;
  }

  // -------------------------------------------------------------------------
  @Override
  public boolean
  handleActivityEvents(int cls, Activity activity, Intent intent, Bundle data)
  {
    // Returns true only for a result carrying NMG_CAMERA_CAPTURE, leaving other request codes
    // unclaimed.
    boolean ret = false;
    switch (cls)
    {
      case StillCapture.AE_ACTIVITY_RESULT :
      {
         // The broadcaster packs onActivityResult's request and result codes into the bundle under
         // these keys.
         int request = data.getInt("requestCode");
         int code = data.getInt("resultCode");
         if (request == NMG_CAMERA_CAPTURE)
         {
           NmgDebug.v(TAG, "onActivityResult solved by StillCapture: " + code);
           try
           {
             if (code == Activity.RESULT_OK)
             {
               // The task is created and executed from the main looper, since AsyncTask.execute is
               // meant to be called on the UI thread.
               new Handler(Looper.getMainLooper()).post (new java.lang.Runnable()
               {
                 @Override
                 public void
                 run()
                 {
                   new StillCaptureImageProcessingTask(m_captureObj).execute(m_captureCache);
                 }
               });
             }
             else
             {
               // A cancelled or failed capture reports failure at once, without touching the cache
               // file.
               CaptureFailed(m_captureObj);
             }
           }
           catch (Exception e) { NmgDebug.e(TAG, "Exception occurred whilst processing camera response.", e); }
           ret = true;
         }
      } break;
    }
    return ret;
  }

  // -------------------------------------------------------------------------
  // Task handler to process returned image from native camera in background
  // -------------------------------------------------------------------------
  private class StillCaptureImageProcessingTask extends AsyncTask<Object, Void, Boolean>
  {
    // -----------------------------------------------------------------------
    public
    StillCaptureImageProcessingTask(long captureObj)
    { m_captureObj = captureObj; }

    // -----------------------------------------------------------------------
    @Override
    protected Boolean
    doInBackground(Object... args)
    {
      // Decoding, scaling and the native hand-off all run off the UI thread. An exception anywhere
      // turns into a false result, which onPostExecute reports as a failure.
      Boolean ret = true;
      try
      {
        // args[0] is m_captureCache, passed by execute in handleActivityEvents.
        String bitmapPath = (String)args[0];
        File picture = new File(bitmapPath);
        if (!picture.exists() || picture.isDirectory()) { throw new FileNotFoundException("Unable to locate still capture cache."); }
        Uri capturedImage = Uri.fromFile(picture);
        NmgDebug.v(TAG, "Camera bitmap cached location: " + bitmapPath);

        ContentResolver cr = m_activity.getContentResolver();
        // Notifies observers of the file Uri before it is read back through the resolver.
        cr.notifyChange(capturedImage, null);
        Bitmap capturedBitmap = MediaStore.Images.Media.getBitmap(cr, capturedImage);
        NmgDebug.v(TAG, "Camera bitmap original size: " + capturedBitmap.getWidth() + "x" + capturedBitmap.getHeight());

        // Scale so the shorter side is 256 pixels, keeping the aspect ratio
        int targetWidth = 256;
        int targetHeight = 256;
        // Only the longer side is computed. A 4000x3000 photo becomes 341x256 (256/3000*4000 =
        // 341.33, truncated), a 3000x4000 photo becomes 256x341, and a square photo takes the else
        // branch and becomes 256x256.
        if (capturedBitmap.getWidth() > capturedBitmap.getHeight())
        { targetWidth = (int)((float)targetHeight / capturedBitmap.getHeight() * capturedBitmap.getWidth()); }
        else
        { targetHeight = (int)((float)targetWidth / capturedBitmap.getWidth() * capturedBitmap.getHeight()); }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(capturedBitmap, targetWidth, targetHeight, true);
        NmgDebug.v(TAG, "Camera bitmap scaled size: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());

        int[] pixels = new int[scaledBitmap.getWidth() * scaledBitmap.getHeight()];
        // getPixels fills the array row by row, with a stride equal to the width, one packed ARGB
        // int per pixel.
        scaledBitmap.getPixels(pixels, 0, scaledBitmap.getWidth(), 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());

        // Success is reported from the background thread itself. onPostExecute reports only
        // failures.
        CaptureSuccess(m_captureObj,
            scaledBitmap.getWidth(),
            scaledBitmap.getHeight(),
            4,
            pixels);

        // The cache is deleted only after a successful hand-off. On an error path it is left for
        // deleteOnExit.
        picture.delete();
      }
      catch (Exception e) { NmgDebug.e(TAG, "Exception occurred in doInBackground.", e); ret = false; }
      return ret;
    }
    
    // -----------------------------------------------------------------------
    @Override
    protected void
    onPostExecute(Boolean success)
    {
      try
      {
        // Runs on the UI thread after doInBackground and turns a false result into the native
        // failure callback.
        if (!success) { CaptureFailed(m_captureObj); }
      }
      catch (Exception e) { NmgDebug.e(TAG, "Exception occurred in onPostExecute.", e); }
    }
  }

  // -------------------------------------------------------------------------
  // Native methods
  // -------------------------------------------------------------------------
  private native static final void onNativeInit(Class type);
  private native void CaptureSuccess(long captureObj, int imageWidth, int imageHeight, int format, int[] data);
  private native void CaptureFailed(long captureObj);

  // -------------------------------------------------------------------------
  // Activity event type and request code
  // -------------------------------------------------------------------------
  final static int AE_ACTIVITY_RESULT = NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT;
  /**
   * Request code passed to startActivityForResult and compared against requestCode in
   * handleActivityEvents.
   */
  final static int NMG_CAMERA_CAPTURE = 56835; // Used only for picture returning from Intent

  // -------------------------------------------------------------------------
  static
  { onNativeInit(StillCapture.class); }
}
