/*
 * Streams a camera2 preview into a GL texture that the native side owns, and forwards lifecycle
 * and frame events to the native object whose handle is m_captureObj. Initialise picks a camera,
 * starts a background handler thread for camera callbacks and blocks until the device opens. Start
 * builds a preview request and asks for a capture session, and the session callback starts the
 * repeating request once the session is configured. Stop and Deinitialise close the session and
 * the device, polling until the callbacks clear the volatile fields. Update must run regularly on
 * the GL thread to latch the newest frame into the texture.
 */
package org.nordemex.NmgCamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgSystem;

/**
 * Runs a camera2 preview into a SurfaceTexture bound to the GL texture id given by the native
 * side, and reports to the native object m_captureObj. It stops on activity stop and restarts
 * on activity start only if that stop happened.
 */
public class RealtimeCapture2
  implements SurfaceTexture.OnFrameAvailableListener, NmgActivityEventsReceiver
{
  /**
   * Log tag shared by every message in this class, including those sent from the anonymous
   * callbacks.
   */
  private static final String TAG = "RealtimeCapture2";
  private Activity m_activity;
  private long m_captureObj;
  private HandlerThread m_backgroundThread;
  private Handler m_backgroundHandler;
  private volatile CameraDevice m_camera;
  private volatile CameraCaptureSession m_captureSession;
  private volatile String m_cameraId;
  private int[] m_availableAeModes;
  private int[] m_availableAfModes;
  private int m_captureType;
  private int m_cameraType;
  private int m_cameraRotation;
  private CaptureRequest m_previewRequest;
  /**
   * Preview buffer size picked by ChooseSize in sensor orientation. Start applies it to the
   * SurfaceTexture and reports it to native code.
   */
  private Size m_currentSize;
  /**
   * The GL texture name from native code, -1 until Initialise. It is narrowed to int when the
   * SurfaceTexture is built.
   */
  private long m_previewSurfaceGlTextureId;
  private Surface m_previewSurface;
  private SurfaceTexture m_previewSurfaceTexture;
  /**
   * Set only by the activity-stop handler after it has stopped an open camera. Stop clears it, so
   * the flag is set again after Stop returns.
   */
  private boolean m_restartCamera;
  /**
   * A 4x4 texture-coordinate transform that Update refreshes after each latched frame.
   */
  private float[] m_stMatrix;
  
  /**
   * Leaves the object unusable until Initialise supplies the activity, the native handle and the
   * texture id.
   */
  public
  RealtimeCapture2()
  {
    this.m_captureObj = 0;
    this.m_camera = null;
    this.m_captureSession = null;
    this.m_cameraId = null;
    this.m_captureType = -1;
    this.m_previewSurfaceGlTextureId = -1;
    this.m_restartCamera = false;
    this.m_stMatrix = new float[16];
  }
  
  /**
   * Chooses the camera in this order: the first camera with the requested facing, then the first
   * back camera, then the first front camera. For example, a FRONT_FACING request on a device with
   * only back cameras selects backCameras[0] and records BACK_FACING in m_cameraType. When no
   * camera exists, no thread is started and nothing is opened.
   */
  public void
  Initialise(final Activity activity, final long captureObj, final int cameraType, final int captureType, final long previewSurfaceGlTextureId)
  {
    this.m_activity = activity;
    this.m_captureObj = captureObj;
    this.m_previewSurfaceGlTextureId = previewSurfaceGlTextureId;
    NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP);
    String[] frontCameras = GetCamerasOfType(activity, NmgCamera.FRONT_FACING);
    String[] backCameras = GetCamerasOfType(activity, NmgCamera.BACK_FACING);
    if (frontCameras.length == 0 && backCameras.length == 0)
    {
      NmgDebug.e(TAG, "No cameras found for real-time capture.");
    }
    else
    {
      String bestCameraId = null;
      if (bestCameraId == null && cameraType == NmgCamera.FRONT_FACING && frontCameras.length > 0)
      {
        bestCameraId = frontCameras[0];
        this.m_cameraType = cameraType;
      }
      if (bestCameraId == null && cameraType == NmgCamera.BACK_FACING && backCameras.length > 0)
      {
        bestCameraId = backCameras[0];
        this.m_cameraType = cameraType;
      }
      if (bestCameraId == null && backCameras.length > 0)
      {
        bestCameraId = backCameras[0];
        this.m_cameraType = NmgCamera.BACK_FACING;
      }
      if (bestCameraId == null && frontCameras.length > 0)
      {
        bestCameraId = frontCameras[0];
        this.m_cameraType = NmgCamera.FRONT_FACING;
      }
      if (bestCameraId == null)
      {
        NmgDebug.e(TAG, "Could not evaluate a camera of choice.");
      }
      else
      {
        // Camera callbacks run on this thread; m_camera, m_captureSession and m_cameraId are
        // volatile, so the polling loops on the calling thread see the callbacks change them.
        this.m_backgroundThread = new HandlerThread("CameraEventsThread");
        this.m_backgroundThread.start();
        this.m_backgroundHandler = new Handler(this.m_backgroundThread.getLooper());
        SetupCaptureDevice(bestCameraId, captureType);
      }
    }
  }
  
  /**
   * Clears m_cameraId before closing, so a later Start will not reopen the device. The method
   * waits for onClosed before releasing the texture and surface, and then stops the callback
   * thread.
   */
  public void
  Deinitialise()
  {
    NmgActivityEventsBroadcast.UnregisterEventsListener(this);
    try
    {
      this.m_cameraId = null;
      this.m_captureType = -1;
      if (this.m_camera != null)
      {
        this.m_camera.close();
        while (this.m_camera != null) WaitWithMessage("Waiting for camera to be closed...");
      }
      this.m_restartCamera = false;
      if (this.m_previewSurfaceTexture != null)
      {
        this.m_previewSurfaceTexture.release();
        this.m_previewSurfaceTexture = null;
      }
      if (this.m_previewSurface != null)
      {
        this.m_previewSurface.release();
        this.m_previewSurface = null;
      }
    }
    catch (Exception e)
    {
      NmgDebug.e(TAG, "Deinitialise encountered exception.", e);
    }
    // No thread was started when Initialise found no camera.
    if (this.m_backgroundThread == null) return;
    // quitSafely lets any callbacks already queued run before the looper ends, and join blocks
    // until the thread has finished.
    this.m_backgroundThread.quitSafely();
    try
    {
      this.m_backgroundThread.join();
      this.m_backgroundThread = null;
      this.m_backgroundHandler = null;
    }
    catch (InterruptedException e)
    {
      NmgDebug.e(TAG, "Stopping thread encountered exception.", e);
    }
  }
  
  /**
   * Reads the sensor orientation, AE/AF modes and output sizes, then opens the device and
   * busy-waits in 10 ms steps. The wait ends when onOpened sets m_camera, or when onError clears
   * m_cameraId. The SurfaceTexture is created only once and is reused when Start reopens the
   * camera after Stop.
   */
  private void
  SetupCaptureDevice(final String cameraId, final int captureType)
  {
    try
    {
      CameraManager manager = (CameraManager)this.m_activity.getSystemService(Context.CAMERA_SERVICE);
      CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
      this.m_cameraRotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      this.m_availableAeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
      this.m_availableAfModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
      StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      Size[] sizes = configurationMap.getOutputSizes(SurfaceTexture.class);
      // GetDefaultDisplayRotation returns a quarter-turn index, so multiplying by 90 gives
      // degrees. For example, index 3 gives 270.
      int displayRotation = NmgSystem.GetDefaultDisplayRotation(this.m_activity) * 90;
      boolean swappedDims = false;
      switch (m_cameraRotation)
      {
        case 90:
        case 270:
          // A sensor mounted at 90 or 270 degrees on an upright display sees the display
          // transposed. A 1080x1920 portrait display with a 90 degree sensor therefore asks
          // ChooseSize for 1920x1080.
          swappedDims = displayRotation == 0 || displayRotation == 180;
          break;
      }
      int displayWidth = NmgSystem.GetDefaultDisplayWidth(this.m_activity);
      int displayHeight = NmgSystem.GetDefaultDisplayHeight(this.m_activity);
      this.m_currentSize = ChooseSize(sizes, swappedDims ? displayHeight : displayWidth, swappedDims ? displayWidth : displayHeight);
      NmgDebug.v(TAG, "Final chosen preview size:" + this.m_currentSize.getWidth() + "x" + this.m_currentSize.getHeight());
      if (this.m_previewSurfaceTexture == null)
      {
        this.m_previewSurfaceTexture = new SurfaceTexture((int)this.m_previewSurfaceGlTextureId);
        this.m_previewSurfaceTexture.setOnFrameAvailableListener(this);
      }
      // Both values are stored before openCamera so that Start can reopen the same camera after
      // Stop, and so that onError can end the wait loop by clearing m_cameraId.
      this.m_cameraId = cameraId;
      this.m_captureType = captureType;
      manager.openCamera(cameraId, m_cameraStateCallback, this.m_backgroundHandler);
      while (this.m_camera == null && this.m_cameraId != null) WaitWithMessage("Waiting for camera to be opened...");
      NmgDebug.d(TAG, "Setup real-time capture via camera id: " + this.m_cameraId);
    }
    catch (Exception e)
    {
      NmgDebug.e(TAG, "Exception occurred attempting to setup capture device.", e);
      if (this.m_previewSurfaceTexture != null)
      {
        this.m_previewSurfaceTexture.release();
        this.m_previewSurfaceTexture = null;
      }
    }
  }
  
  /**
   * Returns the smallest-area size that covers width x height. If no size covers it, returns the
   * largest size that does not. Pass 0 looks only at sizes with the requested aspect ratio, and
   * pass 1 looks at all sizes. sizes[0] is the result only when both passes find nothing.
   */
  private Size
  ChooseSize(Size[] sizes, int width, int height)
  {
    // First pass only accepts sizes matching the requested aspect ratio, second pass accepts any size
    for (int pass = 0; pass < 2; ++pass)
    {
      List<Size> bigEnough = new ArrayList<>();
      List<Size> notBigEnough = new ArrayList<>();
      for (Size size : sizes)
      {
        if (pass == 0)
        {
          // Integer arithmetic: with a 1920x1080 request, a 1280x720 size passes because
          // 1280*1080/1920 equals 720, while a 1440x1080 size is skipped.
          if (size.getHeight() != size.getWidth() * height / width) continue;
        }
        if (size.getWidth() >= width && size.getHeight() >= height) bigEnough.add(size);
        else notBigEnough.add(size);
      }
      if (bigEnough.size() > 0) return Collections.min(bigEnough, new CompareSizesByArea());
      else if (notBigEnough.size() > 0) return Collections.max(notBigEnough, new CompareSizesByArea());
    }
    return sizes[0];
  }
  
  /**
   * Returns true once the session has been requested and native code has been told the frame size.
   * Streaming starts later, in onConfigured. Returns false when the camera could not be opened or
   * setup threw.
   */
  public boolean
  Start()
  {
    boolean ret = false;
    try
    {
      // After Stop the device is closed but m_cameraId is still set, so Start reopens the same
      // camera here.
      if (this.m_camera == null && this.m_cameraId != null) SetupCaptureDevice(this.m_cameraId, this.m_captureType);
      if (this.m_camera != null)
      {
        // Each Start builds a fresh Surface over the shared SurfaceTexture. The previous Surface
        // is released first so a restart does not leak it.
        if (this.m_previewSurface != null) this.m_previewSurface.release();
        // The buffer size must be set before the Surface is created, or the producer may use a
        // default size instead of m_currentSize.
        this.m_previewSurfaceTexture.setDefaultBufferSize(this.m_currentSize.getWidth(), this.m_currentSize.getHeight());
        this.m_previewSurface = new Surface(this.m_previewSurfaceTexture);
        CaptureRequest.Builder builder = this.m_camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(this.m_previewSurface);
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        {
          // The list is in order of preference, and the first mode the camera advertises is used.
          // When none is advertised, or the array is null, AF_MODE keeps the preview template's
          // default.
          int[] AF_MODES = { CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_MODE_OFF };
          for (int mode : AF_MODES)
          {
            if (isModeSupported(mode, this.m_availableAfModes))
            {
              builder.set(CaptureRequest.CONTROL_AF_MODE, mode);
              break;
            }
          }
        }
        {
          // Same selection as for AF: auto-flash is preferred, then plain auto-exposure, then off.
          int[] AE_MODES = { CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, CaptureRequest.CONTROL_AE_MODE_ON, CaptureRequest.CONTROL_AE_MODE_OFF };
          for (int mode : AE_MODES)
          {
            if (isModeSupported(mode, this.m_availableAeModes))
            {
              builder.set(CaptureRequest.CONTROL_AE_MODE, mode);
              break;
            }
          }
        }
        this.m_previewRequest = builder.build();
        List<Surface> surfaces = new ArrayList<>(1);
        surfaces.add(this.m_previewSurface);
        // The session is created asynchronously on the background handler. m_previewRequest must
        // already be built, because onConfigured reads it.
        this.m_camera.createCaptureSession(surfaces, m_captureSessionStateCallback, this.m_backgroundHandler);
        // The size is reported in display orientation: a 1920x1080 buffer from a sensor at 90 or
        // 270 degrees is reported as 1080x1920.
        boolean swapDimensions = this.m_cameraRotation == 90 || this.m_cameraRotation == 270;
        CaptureStarted(this.m_captureObj, swapDimensions ? this.m_currentSize.getHeight() : this.m_currentSize.getWidth(),
                       swapDimensions ? this.m_currentSize.getWidth() : this.m_currentSize.getHeight());
        ret = true;
      }
    }
    catch (Exception e)
    {
      NmgDebug.e(TAG, "Start encountered exception.", e);
    }
    return ret;
  }
  
  /**
   * Runs on m_backgroundHandler. Clearing m_captureSession in onClosed is what ends the polling
   * loop in Stop.
   */
  private CameraCaptureSession.StateCallback m_captureSessionStateCallback = new CameraCaptureSession.StateCallback()
  {
    @Override
    public void
    onActive(CameraCaptureSession session)
    {
      NmgDebug.v(TAG, "Session onActive, camera with id: " + session.getDevice().getId());
    }

    @Override
    public void
    onClosed(CameraCaptureSession session)
    {
      NmgDebug.v(TAG, "Session onClosed, camera with id: " + session.getDevice().getId());
      m_captureSession = null;
    }

    @Override
    public void
    onConfigureFailed(CameraCaptureSession session)
    {
      NmgDebug.e(TAG, "Session onConfigureFailed, camera with id: " + session.getDevice().getId());
      m_captureSession = null;
      CaptureFailed(m_captureObj);
    }

    @Override
    public void
    onConfigured(CameraCaptureSession session)
    {
      NmgDebug.v(TAG, "Session onConfigured, camera with id: " + session.getDevice().getId());
      // Published before the camera check, so a later Stop can close this session.
      m_captureSession = session;
      if (m_camera == null) CaptureFailed(m_captureObj);
      else
      {
        m_captureSession = session;
        // A null capture listener means frames are only signalled through the SurfaceTexture's
        // onFrameAvailable.
        try { m_captureSession.setRepeatingRequest(m_previewRequest, null, m_backgroundHandler); }
        catch (CameraAccessException e)
        {
          NmgDebug.e(TAG, "Camera (id: " + session.getDevice().getId() + ") failed when starting preview.", e);
          CaptureFailed(m_captureObj);
        }
      }
    }

    @Override
    public void
    onReady(CameraCaptureSession session)
    {
      NmgDebug.v(TAG, "Session onReady, camera with id: " + session.getDevice().getId());
    }

    @Override
    public void
    onSurfacePrepared(CameraCaptureSession session, Surface surface)
    {
      NmgDebug.v(TAG, "Session onSurfacePrepared, camera with id: " + session.getDevice().getId());
      m_captureSession = session;
    }
  };

  /**
   * Closes in dependency order: session, then surface, then device. Each close waits for its
   * callback. CaptureStopped is sent only when a device was actually open.
   */
  public void
  Stop()
  {
    try
    {
      if (this.m_captureSession != null)
      {
        this.m_captureSession.close();
        while (this.m_captureSession != null) WaitWithMessage("Waiting for session to be closed...");
      }
      if (this.m_previewSurface != null)
      {
        this.m_previewSurface.release();
        this.m_previewSurface = null;
      }
      if (this.m_camera != null)
      {
        this.m_camera.close();
        while (this.m_camera != null) WaitWithMessage("Waiting for camera to be closed...");
        CaptureStopped(this.m_captureObj);
      }
      // Clears any pending restart, so an explicit Stop is not undone by the next activity start.
      this.m_restartCamera = false;
    }
    catch (Exception e)
    {
      NmgDebug.e(TAG, "Stop encountered exception.", e);
    }
  }

  /**
   * Only signals native code. The frame is latched later by Update on the GL thread.
   */
  @Override
  public void
  onFrameAvailable(SurfaceTexture surfaceTexture)
  {
    try { CaptureFrameAvailable(m_captureObj); }
    catch (Exception e) { NmgDebug.e(TAG, "Exception occurred in onFrameAvailable.", e); }
  }

  /**
   * updateTexImage must run on the thread whose GL context owns the texture. It swaps in the
   * newest camera frame. Errors are logged, and the display rotation in degrees is still returned.
   */
  public int
  Update()
  {
    int rotation = NmgSystem.GetDefaultDisplayRotation(m_activity) * 90;
    try
    {
      if (m_previewSurfaceTexture != null)
      {
        m_previewSurfaceTexture.updateTexImage();
        m_previewSurfaceTexture.getTransformMatrix(m_stMatrix);
      }
    }
    catch (Exception e) { NmgDebug.e(TAG, "Exception occurred updating texture/transform.", e); }
    return rotation;
  }

  /**
   * Runs on m_backgroundHandler. Each state change writes m_camera, which the polling loops in
   * SetupCaptureDevice, Stop and Deinitialise watch.
   */
  private CameraDevice.StateCallback m_cameraStateCallback = new CameraDevice.StateCallback()
  {
    @Override
    public void
    onOpened(CameraDevice camera)
    {
      NmgDebug.v(TAG, "Opened camera with id: " + camera.getId());
      // Setting m_camera ends the wait in SetupCaptureDevice.
      m_camera = camera;
    }

    @Override
    public void
    onClosed(CameraDevice camera)
    {
      NmgDebug.v(TAG, "Closed camera with id: " + camera.getId());
      m_camera = null;
    }

    @Override
    public void
    onDisconnected(CameraDevice camera)
    {
      NmgDebug.v(TAG, "Disconnected camera with id: " + camera.getId());
      // Clears m_camera before closing, so the close loops do not wait for onClosed.
      m_camera = null;
      camera.close();
    }

    @Override
    public void
    onError(CameraDevice camera, int error)
    {
      NmgDebug.e(TAG, "Camera (id: " + camera.getId() + ") failed with error code: " + error);
      // Clearing the id ends the open wait in SetupCaptureDevice and stops Start from retrying
      // this camera.
      m_cameraId = null;
      m_camera = null;
      camera.close();
      CaptureFailed(m_captureObj);
    }
  };

  /**
   * Always returns false. Stop is reached only when a device is open, and only then is a restart
   * armed for the next start event.
   */
  @Override
  public boolean
  handleActivityEvents(int cls, Activity activity, Intent intent, Bundle bundle)
  {
    boolean ret = false;
    switch (cls)
    {
      case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START :
      {
        // Restarts only if the stop event stopped an open camera.
        if (m_restartCamera)
        {
          m_restartCamera = false;
          Start();
        }
      } break;
      case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP :
      {
        if (m_camera != null)
        {
          Stop();
          m_restartCamera = true;
        }
      } break;
    }
    return ret;
  }

  /**
   * Keeps the order of getCameraIdList and matches only the two facings handled by the test below.
   * Returns an empty array when no camera matches or when enumeration throws
   * CameraAccessException.
   */
  public static String[]
  GetCamerasOfType(Activity activity, int type)
  {
    String[] retCameras = {};
    try
    {
      CameraManager manager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
      String[] cameras = manager.getCameraIdList();
      List<String> selectedCameras = new ArrayList<>(cameras.length);
      for (final String cameraId : cameras)
      {
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        // Only back and front lenses are collected. Other facings are skipped.
        int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if ((lensFacing == CameraCharacteristics.LENS_FACING_BACK && type == NmgCamera.BACK_FACING) ||
            (lensFacing == CameraCharacteristics.LENS_FACING_FRONT && type == NmgCamera.FRONT_FACING))
        {
          selectedCameras.add(cameraId);
        }
      }
      retCameras = selectedCameras.toArray(new String[selectedCameras.size()]);
    }
    catch (CameraAccessException e)
    {
      NmgDebug.e(TAG, "Could not enumerate cameras", e);
    }
    return retCameras;
  }

  /**
   * One 10 ms polling step. An interrupt is logged and swallowed, so the calling loop keeps
   * polling.
   */
  private void
  WaitWithMessage(String message)
  {
    NmgDebug.v(TAG, message);
    try { Thread.sleep(10); }
    catch (InterruptedException e) { NmgDebug.e(TAG, "Waiting interrupted", e); }
  }

  /**
   * A null modes array, which happens when a characteristic is absent, counts as unsupported.
   */
  private boolean
  isModeSupported(int mode, int[] modes)
  {
    if (modes != null)
    {
      for (int i : modes)
      {
        if (i == mode) return true;
      }
    }
    return false;
  }

  /**
   * Callbacks into native code. Each one takes the handle that Initialise stored in m_captureObj.
   */
  public static native void CaptureStarted(long captureObj, int width, int height);
  public static native void CaptureFrameAvailable(long captureObj);
  public static native void CaptureFailed(long captureObj);
  public static native void CaptureStopped(long captureObj);
  private static native void onNativeInit(Class type);

  /**
   * Orders sizes by pixel count, giving -1, 0 or 1 from the sign of the area difference.
   */
  static class CompareSizesByArea implements Comparator<Size>
  {
    @Override
    public int
    compare(Size lhs, Size rhs)
    {
      // We cast here to ensure the multiplications won't overflow
      return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
    }
  }

  static
  {
    // Native registration happens only on API 21 and later, the level at which the camera2 classes
    // used here exist.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) onNativeInit(RealtimeCapture2.class);
  }
}
