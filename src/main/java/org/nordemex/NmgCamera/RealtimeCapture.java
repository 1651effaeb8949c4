/*
 * Runs a legacy android.hardware.Camera preview into a SurfaceTexture bound to a GL texture
 * supplied by native code, and reports start, stop, new frames and failures through native
 * callbacks that carry m_captureObj. Initialise picks a camera and configures it through
 * SetupCaptureDevice. Start begins the preview, reopening the camera if Stop released it. Update
 * latches the newest frame and refreshes the orientation and m_stMatrix. Deinitialise releases
 * everything. Activity stop and start events stop a running camera and restart it later, tracked
 * by m_restartCamera. A camera error stops the capture and restarts it with the fallback preview
 * size.
 */
package org.nordemex.NmgCamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgSystem;

public class RealtimeCapture implements SurfaceTexture.OnFrameAvailableListener, NmgActivityEventsReceiver
{
  private static final String TAG = "RealtimeCapture";
  
  private Activity m_activity;
  
  /**
   * Opaque handle passed back unchanged to every native callback.
   */
  private long m_captureObj;
  private SurfaceTexture m_previewSurface;

  private Camera m_camera;
  /**
   * -1 means no camera has been set up. The id is kept after Stop so Start can reopen the same
   * camera, and it is cleared only by Deinitialise.
   */
  private int m_cameraId;
  private int m_captureType;
  
  private long m_previewSurfaceGlTextureId;
  /**
   * When true, preview-size matching against the screen is skipped. It is set for two tablet
   * models or after a camera error, and nothing in this class clears it.
   */
  private boolean m_alwaysUsePreferredOrDefaultPreviewSize;
  private boolean m_restartCamera;
  
  /**
   * A 4x4 matrix that SurfaceTexture.getTransformMatrix fills on each Update.
   */
  private float m_stMatrix[];
  
  static
  {
    // Native registration happens only below Lollipop, the same split NmgCamera.HasCamera uses to
    // choose this class.
    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
    {
      onNativeInit(RealtimeCapture.class);
    }
  }

  private static native void onNativeInit(Class clazz);

  public static native void CaptureStarted(long captureObj, int width, int height);
  
  public static native void CaptureStopped(long captureObj);
  
  public static native void CaptureFrameAvailable(long captureObj);
  
  public static native void CaptureFailed(long captureObj);
  
  public RealtimeCapture()
  {
    m_captureObj = 0;
    m_camera = null;
    m_cameraId = -1;
    m_captureType = -1;
    m_previewSurfaceGlTextureId = -1;
    m_alwaysUsePreferredOrDefaultPreviewSize = false;
    m_restartCamera = false;
    
    m_stMatrix = new float[ 16 ];
  }

  public void Initialise( Activity activity,
                          long captureObj,
                          int preferredCameraType,
                          int captureType,
                          long glTextureId )
  {
    m_activity = activity;
    
    m_captureObj = captureObj;
    // we naively store this assuming it's an integer e.g. actually a GL texture
    // ID. This will need to be re-thought
    // if desktop platforms are ever targeted

    m_previewSurfaceGlTextureId = glTextureId;

    // subscribe to activity events (start, stop)
    NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP);

    // these tablet models always use the preferred or default preview size
    if ( android.os.Build.MODEL.equals("SM-T210") || android.os.Build.MODEL.equals("SM-T110") )
      m_alwaysUsePreferredOrDefaultPreviewSize = true;
    
    Integer[] front_cameras = GetCamerasOfType(NmgCamera.FRONT_FACING);
    Integer[] back_cameras = GetCamerasOfType(NmgCamera.BACK_FACING);
    
    if ( (front_cameras.length == 0) && (back_cameras.length == 0) )
    {
      NmgDebug.e(TAG, "No cameras found for real-time capture.");
    }
    else
    {
      // Selection order is the preferred type, then any back camera, then any front camera. For
      // example, FRONT_FACING preferred with no front camera resolves to back_cameras[0].
      int preferredCameraId = -1;
      
      if ( (preferredCameraId < 0) && (preferredCameraType == NmgCamera.FRONT_FACING) && (front_cameras.length > 0) )
      {
        preferredCameraId = front_cameras[0];
      }
      if ( (preferredCameraId < 0) && (preferredCameraType == NmgCamera.BACK_FACING) && (back_cameras.length > 0) )
      {
        preferredCameraId = back_cameras[0];
      }
      
      if ( (preferredCameraId < 0) && (back_cameras.length > 0) )
      {
        preferredCameraId = back_cameras[0];
      }
      if ( (preferredCameraId < 0) && (front_cameras.length > 0) )
      {
        preferredCameraId = front_cameras[0];
      }
      
      if ( preferredCameraId < 0 )
      {
        NmgDebug.e(TAG, "Could not evaluate a camera of choice.");
      }
      else
      {
        // SetupCaptureDevice catches its own errors. On failure m_camera stays null and m_cameraId
        // stays -1, so a later Start returns false.
        SetupCaptureDevice(preferredCameraId, captureType);
      }
    }
  }
  
  public void Deinitialise()
  {
    // Unregisters first so an activity start event cannot restart the camera during teardown.
    // Clearing m_cameraId also stops Start from reopening it.
    NmgActivityEventsBroadcast.UnregisterEventsListener(this);
    
    try
    {
      m_cameraId = -1;
      m_captureType = -1;
      
      if ( m_camera != null )
      {
        m_camera.release();
        m_camera = null;
      }
      
      m_restartCamera = false;
      
      if ( m_previewSurface != null )
      {
        m_previewSurface.release();
        m_previewSurface = null;
      }
      
    }
    catch ( Exception e )
    {
      NmgDebug.e(TAG, "Deinitialise encountered exception.", e);
    }
  }

  /**
   * Commits the camera to m_camera, m_cameraId and m_captureType only after every step succeeds.
   * On an exception it releases the locally opened camera and the preview surface.
   */
  private void SetupCaptureDevice(int cameraId, int captureType)
  {
    final RealtimeCapture realtimeCaptureInstance = this;

    Camera camera = null;

    try
    {
      camera = Camera.open(cameraId);
      camera.setErrorCallback(new Camera.ErrorCallback()
      {
          @Override
          public void onError(int error, Camera camera)
          {
            NmgDebug.e(TAG, "Camera (" + camera + ") failed with error code: " + error);

            // Acts only for the camera currently held. Start reopens it through the retained
            // m_cameraId, this time with the fallback size.
            if (camera == m_camera)
            {
              RealtimeCapture.CaptureFailed(m_captureObj);
              realtimeCaptureInstance.Stop();

              // If we failed for some reason, fall-back on the preferred/default preview size...
              m_alwaysUsePreferredOrDefaultPreviewSize = true;
              realtimeCaptureInstance.Start();
            }
          }
      });

      NmgDebug.v(TAG, "Opened camera with id: " + cameraId);

      // Initial basic parameters
      Camera.Parameters parameters = camera.getParameters();
      parameters.setRecordingHint(true);

      Camera.Size preferredPreviewSize = parameters.getPreferredPreviewSizeForVideo();
      Camera.Size defaultPreviewSize = parameters.getPreviewSize();

      // The video-preferred size is used only if its longer side beats the default. For example,
      // preferred 1920x1080 against default 640x480 compares 1920 > 640 and switches.
      if ((preferredPreviewSize != null) && (Math.max(preferredPreviewSize.width, preferredPreviewSize.height)
                                         > Math.max(defaultPreviewSize.width, defaultPreviewSize.height)))
        parameters.setPreviewSize(preferredPreviewSize.width, preferredPreviewSize.height);

      camera.setParameters(parameters);

      defaultPreviewSize = parameters.getPreviewSize();

      // Try to default to the screen size
      if (!m_alwaysUsePreferredOrDefaultPreviewSize)
      {
        int defaultDisplayWidth = NmgSystem.GetDefaultDisplayWidth(m_activity);
        int defaultDisplayHeight = NmgSystem.GetDefaultDisplayHeight(m_activity);

        // Screen matching is tried only when the preview's longer side is shorter than the
        // display's longer side.
        if (Math.max(defaultPreviewSize.width, defaultPreviewSize.height) < Math.max(defaultDisplayWidth, defaultDisplayHeight))
        {
          boolean changedPreviewSize = false;

          // Swap aspect
          try
          {
            // The XOR is true when display and preview orientations differ, and then the display
            // dimensions are swapped. For example, a 1080x1920 display with a 1280x720 preview
            // gives false ^ true, so 1920x1080 is requested.
            if ((defaultDisplayWidth > defaultDisplayHeight) ^ (defaultPreviewSize.width > defaultPreviewSize.height))
              parameters.setPreviewSize(defaultDisplayHeight, defaultDisplayWidth);
            else
              parameters.setPreviewSize(defaultDisplayWidth, defaultDisplayHeight);

            // Camera.setParameters throws for an unsupported size, which leaves changedPreviewSize
            // false and triggers the scan below.
            camera.setParameters(parameters);
            changedPreviewSize = true;
          }
          catch (Exception e)
          {
            NmgDebug.w(TAG, "Exception trying to set screen-size preview dimensions. Recalculating.", e);
          }

          if (!changedPreviewSize)
          {
            // Tries each supported size whose longer side is at least the current best and that
            // the camera accepts. It stops at the first size covering the display in both
            // dimensions, otherwise it ends on the last accepted size. For example, with a
            // 1920x1080 display, 1280x720 is accepted, then 1920x1080 is accepted and breaks the
            // loop.
            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();

            Camera.Size bestSize = defaultPreviewSize;
            for (Camera.Size size : supportedPreviewSizes)
            {
              NmgDebug.v(TAG, "Trying \"supported\" preview size " + size.width + "x" + size.height);

              if (Math.max(size.width, size.height) >= Math.max(bestSize.width, bestSize.height))
              {
                try
                {
                  parameters.setPreviewSize(size.width, size.height);
                  camera.setParameters(parameters);
                }
                catch (Exception e)
                {
                  NmgDebug.w(TAG, "Exception when trying to set preview size to " + size.width + "x" + size.height, e);
                  continue;
                }

                bestSize = size;

                // If we got it to the size we wanted, then carry on...
                if ((Math.max(size.width, size.height) >= Math.max(defaultDisplayWidth, defaultDisplayHeight)) &&
                    (Math.min(size.width, size.height) >= Math.min(defaultDisplayWidth, defaultDisplayHeight)))
                  break;
              }
            }
          }
        }
      }

      // Read back from the parameters object so the log shows the size last written to it.
      defaultPreviewSize = parameters.getPreviewSize();
      NmgDebug.v(TAG, "Final chosen preview size:" + defaultPreviewSize.width + "x" + defaultPreviewSize.height);

      // if the capture object already existed, we need only rebind to the new
      // camera...
      if (m_previewSurface == null)
      {
        m_previewSurface = new SurfaceTexture((int)m_previewSurfaceGlTextureId);
        m_previewSurface.setOnFrameAvailableListener(this);
      }

      camera.setPreviewTexture(m_previewSurface);

      // at this point the capture setup was successful
      m_camera = camera;
      m_cameraId = cameraId;
      m_captureType = captureType;

      NmgDebug.d(TAG, "Setup real-time capture via camera id: " + m_cameraId);
    }
    catch (Exception e)
    {
      NmgDebug.e(TAG, "Exception occurred attempting to setup capture device.", e);

      if (camera != null)
        camera.release();

      if (m_previewSurface != null)
      {
        m_previewSurface.release();
        m_previewSurface = null;
      }
    }
  }
  
  public boolean Start()
  {
    boolean result = false;
    
    try
    {
      // Covers the case where Stop released the camera but kept its id.
      if ( (m_camera == null) && (m_cameraId != -1) )
      {
        SetupCaptureDevice(m_cameraId, m_captureType);
      }
      
      if ( m_camera != null )
      {
        // Orientation is set before the preview starts. CaptureStarted then receives the size
        // actually in effect.
        AdjustRotation();
        
        m_camera.startPreview();
        
        Camera.Size previewSize = m_camera.getParameters().getPreviewSize();
        
        CaptureStarted(m_captureObj, previewSize.width, previewSize.height);
        
        result = true;
      }
    }
    catch ( Exception e )
    {
      NmgDebug.e(TAG, "Start encountered exception.", e);
    }
    
    return result;
  }
  
  public void Stop()
  {
    try
    {
      if ( m_camera != null )
      {
        m_camera.stopPreview();
        m_camera.release();
        CaptureStopped(m_captureObj);
        m_camera = null;
      }
      
      // Clears any pending restart. The activity-stop handler sets the flag to true after calling
      // Stop, so that order matters.
      m_restartCamera = false;
    }
    catch ( Exception e )
    {
      NmgDebug.e(TAG, "Stop encountered exception.", e);
    }
  }
  
  @Override
  public void onFrameAvailable(SurfaceTexture previewSurface)
  {
    try
    {
      // Only notifies native code. The frame itself is latched in Update through updateTexImage,
      // which must be called on the thread owning the GL context of the texture.
      CaptureFrameAvailable(m_captureObj);
    }
    catch ( Exception e )
    {
      NmgDebug.e(TAG, "Exception occurred in onFrameAvailable.", e);
    }
  }

  private int AdjustRotation()
  {
    int current_rotation = 0;

    try
    {
      Camera.CameraInfo camera_info = new Camera.CameraInfo();
      Camera.getCameraInfo(m_cameraId, camera_info);

      int display_rotation = NmgSystem.GetDefaultDisplayRotation(m_activity);

      if ( camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
      {
        // display_rotation is multiplied by 90, so it is treated as a count of quarter turns.
        // Front cameras are negated to compensate for the mirror. For example, orientation 270 at
        // rotation 1 gives (270+90)%360 = 0, then (360-0)%360 = 0.
        current_rotation = (camera_info.orientation + (display_rotation * 90)) % 360;
        current_rotation = (360 - current_rotation) % 360; // compensate the
                                                           // mirror
      }
      else
      { // back-facing
        // Back camera: orientation 90 at rotation 1 gives (90-90+360)%360 = 0. The +360 keeps the
        // sum non-negative before the modulo.
        current_rotation = (camera_info.orientation - (display_rotation * 90) + 360) % 360;
      }

      if ( m_camera != null )
      {
        m_camera.setDisplayOrientation(current_rotation);
      }
    }
    catch ( Exception e )
    {
      NmgDebug.e(TAG, "Exception occurred adjusting camera display orientation.", e);
    }

    return current_rotation;
  }
  
  public int Update()
  {
    // The rotation is recomputed every call so display rotation changes reach the camera. It is
    // returned whether or not the texture update succeeds.
    int rotation = AdjustRotation();
    
    try
    {
      if ( m_previewSurface != null )
      {
        // update the image data
        m_previewSurface.updateTexImage();

        // update the tex coords
        m_previewSurface.getTransformMatrix(m_stMatrix);
      }
    }
    catch ( Exception e )
    {
      NmgDebug.e(TAG, "Exception occurred updating texture/transform.", e);
    }
    
    return rotation;
  }

  @Override
  public boolean handleActivityEvents(int event_type, Activity activity, Intent data, Bundle bundle)
  {
    switch (event_type)
    {
      case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
        // A restart happens only if the stop event stopped a running camera.
        if (m_restartCamera)
        {
          m_restartCamera = false;
          Start();
        }
        break;

      case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP:
        if (m_camera != null)
        {
          Stop();
          m_restartCamera = true;
        }
        break;
    }

    // Returns false for every event, including the two it handles.
    return false;
  }
  
  /**
   * Returns camera indices in ascending id order, reusing one CameraInfo. Zero cameras or an
   * unknown type gives an empty array, not null.
   */
  public static java.lang.Integer[] GetCamerasOfType(int type)
  {
    int number_of_cameras = Camera.getNumberOfCameras();
    ArrayList<Integer> cameras = new ArrayList<Integer>(number_of_cameras);

    // populate
    if ( number_of_cameras > 0 )
    {
      Camera.CameraInfo info = new Camera.CameraInfo();
      for ( int index = 0; index < number_of_cameras; ++index )
      {
        Camera.getCameraInfo(index, info);
        if ( ((info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) && (type == NmgCamera.BACK_FACING))
            || ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) && (type == NmgCamera.FRONT_FACING)) )
        {
          cameras.add(index);
        }
      }
    }

    return cameras.toArray(new Integer[cameras.size()]);
  }
}
