/*
 * Static helpers for camera availability and the shared photo gallery, used without creating an
 * instance. HasCamera looks up cameras of a type through RealtimeCapture (the
 * android.hardware.Camera path) below API 21 and through RealtimeCapture2 from API 21 on.
 * SaveImageToCameraRoll registers an existing image file with the media store. GetCameraRollPath
 * finds or creates a camera folder under DCIM. Loading the class first runs the native
 * registration in the static block.
 */
package org.nordemex.NmgCamera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.nordemex.NmgSystem.NmgDebug;

public class NmgCamera
{
  public static final int INVALID_CAMERA_TYPE = 0;
  public static final int FRONT_FACING = 1;
  public static final int BACK_FACING = 2;
  
  /**
   * Counts the invalid value 0 as well, so the valid camera types are 1 and 2.
   */
  public static final int NUMBER_OF_CAMERA_TYPES = 3;
  
  public static final int INVALID_CAPTURE_FORMAT = 0;
  public static final int CAPTURE_FORMAT_RGB = 1;
  public static final int CAPTURE_FORMAT_RGBA = 2;
  public static final int CAPTURE_FORMAT_ARGB = 3;
  
  public static final int NUMBER_OF_CAPTURE_FORMATS = 4;
  
  public static final int MINIMUM_API_LEVEL_FOR_CAMERA2 = 21;
  
  private static final String TAG = "NmgCamera";

  static
  {
    // Runs once when the class is loaded, so native registration is done before any static helper
    // can be called.
    onNativeInit(NmgCamera.class);
  }

  public NmgCamera()
  {
  }

  public void Initialise()
  {
  }

  public void Deinitialise()
  {
  }
  
  private static native void onNativeInit(Class clazz);

  public static boolean HasCamera(Activity activity, int camera_type)
  {
    // Any exception during the lookup gives false. On the legacy path, a camera_type other than
    // FRONT_FACING or BACK_FACING matches no camera and also gives false.
    boolean result = true;
    
    try
    {
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
      {
        result = RealtimeCapture.GetCamerasOfType(camera_type).length > 0;
      }
      else
      {
        result = RealtimeCapture2.GetCamerasOfType(activity, camera_type).length > 0;
      }
    }
    catch ( Exception e )
    {
      NmgDebug.e(TAG, "HasCamera encountered exception.", e);
      result = false;
    }
    
    return result;
  }

  public static boolean SaveImageToCameraRoll(Activity activity, String path)
  {
    boolean result = false;

    try
    {
      File file = new File(path);

      // A missing file returns false without touching the media store. True means only that the
      // insert call did not throw; the returned Uri is not checked.
      if ( file.exists() )
      {
        File parent = file.getParentFile();

        String bucket_id_str = parent.toString().toLowerCase();
        String bucket_display_name_str = parent.getName().toLowerCase();
        ContentValues media = new ContentValues();
        // The bucket id is the hashCode of the lowercased parent path, so every file in the same
        // folder gets the same bucket id.
        media.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucket_id_str.hashCode());
        media.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucket_display_name_str);
        media.put(MediaStore.Images.Media.SIZE, file.length());
        media.put(MediaStore.Images.ImageColumns.DATA, file.toString());

        ContentResolver resolver = activity.getContentResolver();

        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);

        result = true;
      }
    }
    catch ( Exception e )
    {
      NmgDebug.e(TAG, "SaveImageToCameraRoll encountered exception.", e);
    }

    return result;
  }

  private static final String[] PossibleCameraFolders = new String[] { "Camera", "100MEDIA",
      "100ANDRO" };

  public static String GetCameraRollPath()
  {
    String path = null;

    File storage_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

    // don't think this is necessary, but let's be sure...
    if ( !storage_dir.exists() )
    {
      storage_dir.mkdirs();
    }

    // A: for each possible camera folder, if it already exists, then we'll use
    // it
    for ( int index = 0; index < PossibleCameraFolders.length; ++index )
    {
      String dir = storage_dir.getAbsolutePath() + "/" + PossibleCameraFolders[index];
      File cpath = new File(dir);

      if ( cpath.exists() )
      {
        path = dir;
        break;
      }
    }

    if ( path == null )
    {
      // B: otherwise we try to create a camera folder
      for ( int index = 0; index < PossibleCameraFolders.length; ++index )
      {
        String dir = storage_dir.getAbsolutePath() + "/" + PossibleCameraFolders[index];
        File cpath = new File(dir);
        cpath.mkdirs();

        if ( cpath.exists() )
        {
          path = dir;
          break;
        }
      }
    }

    return path;
  }
  
}
