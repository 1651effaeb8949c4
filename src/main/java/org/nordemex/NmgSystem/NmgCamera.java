/*
 * Connects native code to the Android camera in two ways. The first is a one-shot still capture
 * through the system camera app: the returned photo is scaled and handed to native code as packed
 * pixels. The second is a realtime preview that streams camera frames into an external OpenGL
 * texture, which is drawn as a full-screen quad. Initialise registers for activity events: a stop
 * releases the camera but keeps m_cameraId, so the following start reopens the same camera.
 * onError only flags a failure; RealtimeHandleCameraErrors later restarts capture, and
 * RealtimeRenderCameraFrame consumes both the error flag and the new-frame flag under the instance
 * lock.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class NmgCamera implements Camera.ErrorCallback, NmgActivityEventsReceiver
{
	private static final String TAG = "NmgCamera";

	/**
	 * Runs once when the class is loaded, handing the class object to native code.
	 */
	private static native void onNativeInit(Class hostClass);
	static { onNativeInit(NmgCamera.class); }

	// IMAGE CAPTURE
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private static final String[] PossibleCameraFolders = { "Camera", "100MEDIA", "100ANDRO" };
	/**
	 * Static, so every instance shares it. StartCameraCaptureView sets it before launching the
	 * camera app, and the activity-result handler reads it. It is reset to null after an OK
	 * result, whether decoding succeeded or failed, but not after a cancelled one.
	 */
	private static String s_cameraCaptureTemporaryFile = null;
	/**
	 * Receives the scaled photo as one int per pixel from Bitmap.getPixels, with the four channels
	 * packed into each int, hence a componentCount of 4.
	 */
	public static native void CameraProcessImage(int width, int height, int componentCount, int[] pixels);
	public static native void CameraDidCancel();

	/**
	 * The flag stored here is read by every later RealtimeStartCapture, so call this before
	 * starting realtime capture; Deinitialise undoes the registration.
	 */
	public void Initialise(boolean stickWithPreferredOrDefaultPreviewSize)
	{
		m_stickWithPreferredOrDefaultPreviewSize = stickWithPreferredOrDefaultPreviewSize;
		// Listen to start, stop and activity result events
		NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);
	}
	
	public void Deinitialise()
	{
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
	}
	
	/**
	 * Returns true only for the result of the capture request started by StartCameraCaptureView;
	 * start and stop events always return false.
	 */
	@Override
	public boolean handleActivityEvents(int eventType, Activity activity, Intent intent, Bundle savedInstanceState)
	{
		boolean wasSolved = false;
		
		switch (eventType)
		{
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT:
			{
				// The codes are read from the bundle, not the intent, so the event sender must put
				// them under these two keys.
				int requestCode = savedInstanceState.getInt("requestCode");
				int resultCode = savedInstanceState.getInt("resultCode");

				// This is the same request code that StartCameraCaptureView passes to
				// startActivityForResult; results for any other request are left unsolved.
				if (requestCode == 56835)
				{
					NmgDebug.v(TAG, "onActivityResult solved by NmgCamera: " + resultCode);
					
					wasSolved = true;
					
					// Pick up the camera result, look in the specified file for the image and send it to the native code
				    if (resultCode == Activity.RESULT_OK)
					{
				    	try {
				    		NmgDebug.v(TAG, "s_cameraCaptureTemporaryFile: " + s_cameraCaptureTemporaryFile);
							
				    		// If no capture path was stored, new File(null) throws, and the catch
				    		// below reports a cancel.
				    		Uri cameraCaptureTemporaryFileUri = Uri.fromFile(new File(s_cameraCaptureTemporaryFile));
				    		
				    		ContentResolver cr = activity.getContentResolver();
							cr.notifyChange(cameraCaptureTemporaryFileUri, null);
							Bitmap image = MediaStore.Images.Media.getBitmap(cr, cameraCaptureTemporaryFileUri);
					    	
				    		NmgDebug.v(TAG, "Camera bitmap original size: "+image.getWidth()+ "x"+ image.getHeight());

				    		// Rescale so that the shorter side is 256 pixels
					    	if (image.getWidth() > image.getHeight())
					    	{
					    		// Landscape
					    		int height = 256;
					    		// Landscape example: a 3000x2000 photo becomes
					    		// (int)(256/2000f*3000) = 384 wide by 256 high. Images smaller
					    		// than 256 are scaled up the same way.
					    		image = Bitmap.createScaledBitmap(image, (int)(height/(float)image.getHeight() * image.getWidth()), height, true);
					    	}
					    	else
					    	{
					    		// Portrait
					    		int width = 256;
					    		// Portrait and square images land here: 2000x3000 becomes 256x384,
					    		// and 1000x1000 becomes 256x256.
					    		image = Bitmap.createScaledBitmap(image, width, (int)(width/(float)image.getWidth() * image.getHeight()), true);
					    	}
				    		
				    		// Delete temp file
				    		File imageFile = new File(s_cameraCaptureTemporaryFile);
				    		// The file is deleted only after the bitmap has been decoded from it;
				    		// the boolean returned by delete is ignored.
				    		imageFile.delete();

				    		NmgDebug.v(TAG, "Camera bitmap scaled size: "+image.getWidth()+ "x"+ image.getHeight());
					    	
					    	// One int per pixel, for example 384*256 = 98304 entries.
					    	int[] rgbaImage = new int[image.getWidth() * image.getHeight()];
					    	// The stride equals the width, so rows are stored back to back with no
					    	// padding.
					    	image.getPixels(rgbaImage, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
					    	CameraProcessImage(image.getWidth(), image.getHeight(), 4, rgbaImage);
						} catch (Exception e) {
							NmgDebug.e(TAG, "cameraCaptureTemporaryFileUri FAILED", e);
							// No image to hand on, so the caller is told of a cancel.
							CameraDidCancel();
						}
				    	// Reached after both the success path and the exception path of an OK
				    	// result.
				    	s_cameraCaptureTemporaryFile = null;
					} else {
						// Any result code other than OK, such as the user backing out of the
						// camera app, is reported as a cancel.
						CameraDidCancel();	
					}
				}
				
				break;
			}
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
			{
				// m_cameraId survives a stop because the stop branch restores it.
				if (m_cameraId != -1)
				{
					// Reopens the camera and rebuilds the SurfaceTexture and GL texture using the
					// id kept through the stop.
					RealtimeStartCapture(activity);
				}
				break;
			}
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP:
			{
				// When no preview is running, the stop event releases nothing and leaves
				// m_cameraId as it is.
				if (m_isCameraCapturing)
				{
					int previousCameraId = m_cameraId;
					RealtimeStopCapture();
					// Restore the memorised camera id, idem below
					// In the method above, the camera id is set to -1
					// but we want to keep the previous camera id as after an onStop
					// the onStart method will be called thus restarting the capture with it
					m_cameraId = previousCameraId;				
				}
				break;
			}
		}
		
		return wasSolved;
	}

	/**
	 * Returns true as soon as the camera app is launched, not when a photo is taken; the photo
	 * arrives later through handleActivityEvents. The path is stored before launching so the
	 * result handler can find the file. Any exception, such as no app handling the intent, makes
	 * it return false.
	 */
	public boolean StartCameraCaptureView(Activity activity, String imageCaptureFile)
	{
		boolean result = false;
		try
		{
			s_cameraCaptureTemporaryFile = imageCaptureFile;
			File cameraCaptureTemporaryFile = new File(imageCaptureFile);
			Uri cameraCaptureTemporaryFileUri = Uri.fromFile(cameraCaptureTemporaryFile);
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraCaptureTemporaryFileUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
			activity.startActivityForResult(intent, 56835);
			
			result = true;
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "StartCameraCaptureView encountered exception.", e);
		}
		return result;
	}

	/**
	 * Adds a MediaStore row for a file that already exists. The bucket id is the hash of the
	 * lowercased parent path. The path must have a parent directory, and exceptions reach the
	 * caller.
	 */
	public static void SaveImageToCameraRoll(Activity activity, String imageSystemPath)
	{
		File file = new File(imageSystemPath);
		File dir = file.getParentFile();
		
			ContentValues values = new ContentValues();
		    values.put(MediaStore.Images.ImageColumns.BUCKET_ID, dir.toString().toLowerCase().hashCode());
		    values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, dir.getName().toLowerCase());
		    // File.length is 0 when the file does not exist.
		    values.put(MediaStore.Images.Media.SIZE, file.length());
		    values.put(MediaStore.Images.ImageColumns.DATA, file.toString());
		    activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	/**
	 * Searches the listed folder names under DCIM in two passes and returns the full path, or null
	 * if none exists and none can be created. An existing folder is preferred over list order: if
	 * only 100MEDIA exists, it wins over Camera.
	 */
	public static String GetPathToCameraFolder()
	{
	    File dceimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	    // The result of mkdirs is ignored; each subfolder is checked with exists below.
	    if (!dceimDir.exists()) dceimDir.mkdirs();
	    
	    String existingCameraDir = null;
		for (int i = 0; i < PossibleCameraFolders.length; ++i)
		{
			// Go through possible folders and returned the first one that exists
		    String cameraDir = dceimDir.getAbsolutePath() + "/" + PossibleCameraFolders[i];
		    File dir = new File(cameraDir);
		    if (dir.exists())
		    {
		    	existingCameraDir = cameraDir;
		    	break;
		    }
		}

		if (existingCameraDir == null)
		{
			for (int i = 0; i < PossibleCameraFolders.length; ++i)
			{
				// Go through possible folders and try creating them until one works
		        String cameraDir = dceimDir.getAbsolutePath() + "/" + PossibleCameraFolders[i];
		        File dir = new File(cameraDir);
		        // The result of mkdirs is not trusted; exists decides whether this folder counts.
		        dir.mkdirs();
		        if (dir.exists())
		        {
		        	existingCameraDir = cameraDir;
		        	break;
		        }
			}
		}
	    
		return existingCameraDir;
	}
	
	
	// REALTIME
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private boolean m_stickWithPreferredOrDefaultPreviewSize = false;
	/**
	 * -1 means no camera is selected; the start event reopens the camera only when this is not -1.
	 */
	private int m_cameraId = -1;
	/**
	 * Kept for the screen-size query and for the restart done in RealtimeHandleCameraErrors.
	 */
	private Activity m_hostActivity;
	/**
	 * Set true only after startPreview succeeds, and set false only when RealtimeStopCapture finds
	 * an open camera.
	 */
	private boolean m_isCameraCapturing;
	/**
	 * Set by onError and cleared by RealtimeRenderCameraFrame. While it is set, a restart skips
	 * fitting the preview to the screen. Because rendering clears it, RealtimeHandleCameraErrors
	 * must run before rendering in the same frame, or no restart happens.
	 */
	private boolean m_hasErrorOccurred = false;
	private Camera m_camera;
	/**
	 * Set when the SurfaceTexture has a new frame or an error occurs, and consumed by
	 * RealtimeRenderCameraFrame.
	 */
	private boolean m_updateSurface = false;

	/**
	 * Reset to identity on every draw.
	 */
	private float[] m_mvpMatrix = new float[16];
	/**
	 * Starts as identity in InitShaders and is replaced by the SurfaceTexture transform once a
	 * frame has been latched.
	 */
	private float[] m_stMatrix = new float[16];

	/**
	 * -1 means no GL texture exists.
	 */
	private int m_textureID = -1;
	/**
	 * Stays null until InitShaders runs; the public start call uses this null to decide whether to
	 * initialise.
	 */
	private FloatBuffer m_triangleVertices;

	private static final int FLOAT_SIZE_BYTES = 4;
	/**
	 * 5 floats per vertex (X, Y, Z, U, V) times 4 bytes gives 20 bytes.
	 */
	private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
	private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
	/**
	 * Counted in floats, not bytes, because it is applied with FloatBuffer.position and skips the
	 * 3 position floats.
	 */
	private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
	private int m_program;
	private int m_uMVPMatrixHandle;
	private int m_uSTMatrixHandle;
	private int m_aPositionHandle;
	private int m_aTextureHandle;

	/**
	 * The external-image texture target that SurfaceTexture writes camera frames into.
	 */
	private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
	
	/**
	 * Four corners covering clip space from -1 to 1, drawn as a triangle strip; V is 0 at the top
	 * (Y = 1) and 1 at the bottom.
	 */
	private static final float k_triangleVerticesData[] = {
		// X, Y, Z, U, V
		-1.0f, -1.0f, 0, 0, 1,
		-1.0f,  1.0f, 0, 0, 0,
		 1.0f, -1.0f, 0, 1, 1,
		 1.0f,  1.0f, 0, 1, 0,
	};

	/**
	 * Position passes through uMVPMatrix; texture coordinates are transformed by uSTMatrix, the
	 * SurfaceTexture transform.
	 */
	private static final String k_vertexShader =
		"uniform mat4 uMVPMatrix;\n" +
		"uniform mat4 uSTMatrix;\n" +
		"attribute vec4 aPosition;\n" +
		"attribute vec4 aTextureCoord;\n" +
		"varying vec2 vTextureCoord;\n" +
		"void main () {\n" +
		"  gl_Position = uMVPMatrix * aPosition;\n" +
		"  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
		"}\n";

	/**
	 * Sampling an external OES texture needs this extension and the samplerExternalOES type.
	 */
	private static final String k_fragmentShader =
		"#extension GL_OES_EGL_image_external : require\n" +
		"precision mediump float;\n" +
		"varying vec2 vTextureCoord;\n" +
		"uniform samplerExternalOES sTexture;\n" +
		"void main () {\n" +
		"  gl_FragColor = texture2D (sTexture, vTextureCoord);\n" +
		"}\n";

	/**
	 * Bound to m_textureID; each latched camera frame replaces that texture's contents.
	 */
	private SurfaceTexture m_surfaceTexture;
	
	/**
	 * The first call builds the shaders, so a GL context must be current. InitShaders runs outside
	 * any try, so its exceptions reach the caller. When no camera exists, m_cameraId becomes -1
	 * and the overload returns false.
	 */
	public boolean RealtimeStartCapture(Activity activity, boolean useFrontCamera, int iso)
	{
		if (m_triangleVertices == null)
			InitShaders();
		
		int cameraType = useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;

		// Get the camera of the wanted type, or the last available one otherwise
		m_cameraId = GetCameraId(cameraType, true);
		
		return RealtimeStartCapture(activity);
	}
	
	/**
	 * Opens the camera, chooses a preview size, creates the texture and SurfaceTexture, then
	 * starts the preview, in that order. Any exception calls RealtimeStopCapture, which undoes the
	 * partial work and sets m_cameraId to -1, so a later start event will not retry.
	 */
	private boolean RealtimeStartCapture(Activity activity)
	{
		if (m_cameraId < 0) return false;
		
		m_hostActivity = activity;
		
		// Open Camera
		try {
			m_camera = Camera.open(m_cameraId);
			NmgDebug.v(TAG, "Opened camera with id: " + m_cameraId);

			// Set preferred preview size
			Camera.Parameters params = m_camera.getParameters();
			params.setRecordingHint(true);
			
			Camera.Size videoSize = params.getPreferredPreviewSizeForVideo();
			Camera.Size defaultSize = params.getPreviewSize();
			
			// The video size replaces the default only when its longer side is larger: with a
			// default of 640x480 and a video size of 1920x1080, 1920 > 640, so 1920x1080 is used.
			if (	(videoSize != null)
				&&	(Math.max(videoSize.width, videoSize.height) > Math.max(defaultSize.width, defaultSize.height)) )
			{
				params.setPreviewSize(videoSize.width, videoSize.height);
			}

			m_camera.setParameters(params);
			// Read back from the local parameters object, so this is the size just requested.
			videoSize = params.getPreviewSize();
			
			// Now if no error has occured, try and set our size with screen ratio if the size returned is smaller than the screen
			if (	m_hasErrorOccurred      == false 
				&& !m_stickWithPreferredOrDefaultPreviewSize )
			{
				int screenWidth = NmgSystem.GetDefaultDisplayWidth(m_hostActivity);
				int screenHeight = NmgSystem.GetDefaultDisplayHeight(m_hostActivity);

				Camera.Size previousSize = videoSize;
				
				// Example: a 1280x720 preview on a 1080x1920 screen gives 1280 < 1920, so a larger
				// size is tried.
				boolean shouldUseLargestAvailable = Math.max(previousSize.width, previousSize.height) < Math.max(screenWidth, screenHeight);
				if (shouldUseLargestAvailable)
				{ 
					// If our screen is in landscape, the the preview size landscape, and vice versa (sanity check)
					boolean orientationsDiffer = (previousSize.width > previousSize.height) ^ (screenWidth > screenHeight);
					try
					{
						if (orientationsDiffer)
						{
							params.setPreviewSize(screenHeight, screenWidth);
						} else {
							params.setPreviewSize(screenWidth, screenHeight);
						}
						// Camera.setParameters throws a RuntimeException for an unsupported size,
						// which leads to the search below.
						m_camera.setParameters(params);
					} catch (Exception e)
					{
						NmgDebug.d(TAG,	"Exception when trying to set preview size to screen size. " + 
										"Looking for a large enough preview size in supported sizes.", e);
						
						// Now we look for a supported preview size large enough for the screen
						for (Camera.Size size : params.getSupportedPreviewSizes())
						{
							NmgDebug.v(TAG, "Trying \"supported\" preview size " + size.width + "x" + size.height);
							if (Math.max(size.width, size.height) >= Math.max(previousSize.width, previousSize.height))
							{
								try
								{
									params.setPreviewSize(size.width, size.height);
									m_camera.setParameters(params);
									NmgDebug.v(TAG, "Set properly preview size to " + size.width + "x" + size.height);
								
									// Example: size 1920x1080 against a 1080x1920 screen gives
									// 1920 >= 1920 and 1080 >= 1080, so the search stops.
									if (		Math.max(size.width, size.height) >= Math.max(screenWidth, screenHeight)
										&&	Math.min(size.width, size.height) >= Math.min(screenWidth, screenHeight) )
									{
										// Break out of the iteration as we already have what we want
										break;
									}

									// Only try sizes at least as large as this one from now on
									previousSize = size;
								}
								catch (Exception e1)
								{
									NmgDebug.w(TAG, "Exception when trying to set preview size to "
													+ size.width + "x" + size.height, e1);
								}
							}
						}
					}
				}
			}
			else
			{
				NmgDebug.w(	TAG,
							(m_hasErrorOccurred ? "Error has occured last time. Trying" : "Force sticking")
							+ " with default/preferred preview size.");
			}
			
			// Re-query in case it got set incorrectly
			videoSize = m_camera.getParameters().getPreviewSize();
			NmgDebug.v(TAG, "Final chosen preview size:" + videoSize.width + "x" + videoSize.height);
			
			// Create a texture for the camera
			NmgDebug.v(TAG, "Creating SurfaceTexture");
			// Creating a texture needs a GL context current on the calling thread.
			int textures[] = new int[1];
			GLES20.glGenTextures(1, textures, 0);

			m_textureID = textures[0];
			GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, m_textureID);
			CheckGlError("glBindTexture m_textureID");
			GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			// Create a SurfaceTexture, to receive frame updates from the camera
			m_surfaceTexture = new SurfaceTexture(m_textureID);
			// The listener only sets a flag under the lock; the texture itself is updated in
			// RealtimeRenderCameraFrame.
			m_surfaceTexture.setOnFrameAvailableListener(
					new SurfaceTexture.OnFrameAvailableListener()
					{	
						@Override
						public void onFrameAvailable(SurfaceTexture st)
						{
							synchronized (NmgCamera.this)
							{ 
								m_updateSurface = true;
							}
						} 
					}
				);
	    
			// Bind the callback and surface texture and grab a frame
			NmgDebug.v(TAG, "Setting error callback");
			// Camera errors arrive in onError on this instance.
			m_camera.setErrorCallback(this);
			
			NmgDebug.v(TAG, "Setting preview texture");
			m_camera.setPreviewTexture(m_surfaceTexture);

			// Clears any earlier frame flag so rendering waits for a frame from this preview.
			synchronized (this) {m_updateSurface = false;}
			
			// Start previewing
			NmgDebug.v(TAG, "Starting preview");
			m_camera.startPreview();
			NmgDebug.v(TAG, "Preview started");
	    
			m_isCameraCapturing = true;
			
			return true;
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Exception when trying to open Camera", e);
			// Releases whatever was opened before the failure.
			RealtimeStopCapture();
		}
		
		return false;
	}
	
	/**
	 * Releases the camera, then the SurfaceTexture, then the GL texture, skipping any that is
	 * absent, so it can be called with nothing open. It always sets m_cameraId to -1; callers that
	 * want to restart restore the id afterwards. Deleting the texture needs the GL context.
	 */
	public void RealtimeStopCapture()
	{
		if (m_camera != null)
		{
			NmgDebug.v(TAG, "Stopping preview");
			m_camera.stopPreview();
			m_isCameraCapturing = false;
			
			NmgDebug.v(TAG, "Releasing camera");
			m_camera.release();
			m_camera = null;
			NmgDebug.v(TAG, "Camera released");
		}
		
		m_cameraId = -1;
		
		if (m_surfaceTexture != null)
		{
			m_surfaceTexture.release();
		    m_surfaceTexture = null;
		}
		
	    if (m_textureID != -1)
	    {
	        // Unbinds the texture before deleting it.
	        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);
			int[] textures = new int[1];
			textures[0] = m_textureID;
			GLES20.glDeleteTextures(1, textures, 0);
			CheckGlError("glDeleteTextures");
			m_textureID = -1;
	    }
	}
	
	public boolean RealtimeIsCapturing()
	{
		return m_isCameraCapturing;
	}
	
	/**
	 * Must run on the GL thread after a successful start. Under the lock, it first handles a
	 * pending error by clearing colour and depth to opaque green, then latches a new frame if one
	 * is flagged. It then draws the full-screen quad with an identity MVP matrix.
	 */
	public void RealtimeRenderCameraFrame()
	{
		synchronized (this)
		{
			if (m_hasErrorOccurred)
			{
				m_hasErrorOccurred = false;
				GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			}
			
			if (m_updateSurface)
			{
				// updateTexImage latches the newest camera frame into m_textureID; the transform
				// belongs to that frame, so it is read right after.
				m_surfaceTexture.updateTexImage();
				m_surfaceTexture.getTransformMatrix(m_stMatrix);
				m_updateSurface = false;
			}
		}

		GLES20.glUseProgram(m_program);
	    CheckGlError("glUseProgram");

	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, m_textureID);

	    // The position is counted in floats: 0 for XYZ here and 3 for UV below, with the same
	    // 20-byte stride.
	    m_triangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
	    GLES20.glVertexAttribPointer(m_aPositionHandle, 3, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, m_triangleVertices);
	    CheckGlError("glVertexAttribPointer maPosition");
	    
	    GLES20.glEnableVertexAttribArray(m_aPositionHandle);
	    CheckGlError("glEnableVertexAttribArray maPositionHandle");

	    m_triangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
	    // Two floats, U and V, per vertex.
	    GLES20.glVertexAttribPointer(m_aTextureHandle, 2, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, m_triangleVertices);
	    CheckGlError("glVertexAttribPointer maTextureHandle");
	    
	    GLES20.glEnableVertexAttribArray(m_aTextureHandle);
	    CheckGlError("glEnableVertexAttribArray maTextureHandle");

	    Matrix.setIdentityM(m_mvpMatrix, 0);
	    GLES20.glUniformMatrix4fv(m_uMVPMatrixHandle, 1, false, m_mvpMatrix, 0);
	    CheckGlError("glUniformMatrix4fv m_uMVPMatrixHandle");
	    
	    GLES20.glUniformMatrix4fv(m_uSTMatrixHandle, 1, false, m_stMatrix, 0);
	    CheckGlError("glUniformMatrix4fv m_uSTMatrixHandle");

	    // Four vertices in a strip make two triangles covering the viewport.
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	    CheckGlError("glDrawArrays");
	}
	
	/**
	 * Restarts capture with the same camera id while holding the lock. m_hasErrorOccurred is still
	 * set at this point, so the restart keeps the default or preferred preview size instead of
	 * fitting it to the screen.
	 */
	public void RealtimeHandleCameraErrors()
	{
		synchronized (this)
		{
			if (m_hasErrorOccurred)
			{
				// Stop and start to handle camera errors
				int previousCameraId = m_cameraId;
				RealtimeStopCapture();
				m_cameraId = previousCameraId;
				RealtimeStartCapture(m_hostActivity);
			}
		}
	}
	
	/**
	 * Returns 0 when no camera is open or the parameter query throws.
	 */
	public int RealtimeGetPreviewWidth()
	{
		try {
			if (m_camera != null)
			{
				Camera.Parameters params = m_camera.getParameters();
				return params.getPreviewSize().width;
			}
		} catch (Exception e) {}
		return 0;
	}

	/**
	 * Returns 0 under the same conditions as the width query.
	 */
	public int RealtimeGetPreviewHeight()
	{
		try {
			if (m_camera != null)
			{
				Camera.Parameters params = m_camera.getParameters();
				return params.getPreviewSize().height;
			}
		} catch (Exception e) {}
		return 0;
	}
	
	// STATIC TOOLS
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private static int GetCameraId(int cameraType, boolean useLastAvailableCamera)
	{
		// Returns the first camera id whose facing matches. Otherwise, with the fallback enabled,
		// it returns the last id checked, since the loop runs to the end; without the fallback it
		// returns -1. Example: cameras 0 and 1 both back-facing, asking for front with fallback,
		// gives 1. With no cameras it gives -1.
		int cameraId = -1;
		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0 ; i < numberOfCameras ; i++)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == cameraType)
			{
				cameraId = i;
				break;
			}
			else if (useLastAvailableCamera)
			{
				cameraId = i;
			}
		}
		
		return cameraId;
	}
	
	public static boolean HasCamera(boolean forceHasFrontCamera)
	{
		int cameraType = forceHasFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		// Uses no fallback, so only a camera of the requested facing counts.
		return GetCameraId(cameraType, false) != -1;
	}
	
	public static int GetFrameDisplayRotation(Activity activity, boolean usesFrontCamera, int volume)
	{
		int cameraType = usesFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;

		// Get the id of the camera in use
		int cameraId = GetCameraId(cameraType, true);
		// With no camera at all there is no rotation to apply.
		if (cameraId < 0) return 0;

		// Check the camera details
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		// Get display orientation
		int degrees = 0;
		// ROTATION_0 matches no case and leaves degrees at 0.
		switch (NmgSystem.GetDefaultDisplayRotation(activity))
		{
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
		    // Front camera example: orientation 270 with display 0 gives 270; the next line turns
		    // it into (360 - 270) % 360 = 90, compensating for the mirrored image.
		    result = (info.orientation + degrees) % 360;
		    // The outer % 360 maps 360 back to 0 when the sum was 0.
		    result = (360 - result) % 360;
		}
		else
		{
		    // Adding 360 keeps the value non-negative: orientation 0 with display 270 gives (0 -
		    // 270 + 360) % 360 = 90; orientation 90 with display 90 gives 0.
		    result = (info.orientation - degrees + 360) % 360;
		}

		return result;
	}
	
	// ERROR CALLBACK
	@Override
	public void onError(int error, Camera camera)
	{
		NmgDebug.e(TAG, "Error " + error + " occurred for Camera: " + camera);

		synchronized (this)
		{
			// Only acts while a camera is open and selected. It stops the preview and flags the
			// error; the restart is left to RealtimeHandleCameraErrors.
			if (m_camera != null && m_cameraId != -1)
			{
				NmgDebug.e(TAG, "Stopping preview, error will be handled by next RealtimeHandleCameraErrors call");
				m_camera.stopPreview();
				m_hasErrorOccurred = true;
			    // Force update surface so we don't wait for a frame that will never come
				m_updateSurface = true;
			}
		}
	}
	
	// SHADER TOOLS
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void InitShaders()
	{
		// Builds the vertex buffer, resets the ST matrix and links the program. If the program
		// fails to link, it returns before looking up handles, which then stay 0. A missing
		// attribute or uniform throws a RuntimeException.
		NmgDebug.e(TAG, "Init Shaders");
		
		// A direct buffer in native byte order, holding 20 floats in 80 bytes.
		m_triangleVertices = ByteBuffer.allocateDirect(k_triangleVerticesData.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// The position is reset to 0 after put, which had advanced it to the end.
		m_triangleVertices.put(k_triangleVerticesData).position(0);

		Matrix.setIdentityM(m_stMatrix, 0);
		
		m_program = CreateProgram(k_vertexShader, k_fragmentShader);
		
		if (m_program == 0)
			return;

		NmgDebug.e(TAG, "Shader Program id: " + m_program);

		m_aPositionHandle = GLES20.glGetAttribLocation(m_program, "aPosition");
		CheckGlError("glGetAttribLocation aPosition");
		if (m_aPositionHandle == -1)
			throw new RuntimeException("Could not get attrib location for aPosition");
		
		m_aTextureHandle = GLES20.glGetAttribLocation(m_program, "aTextureCoord");
	    CheckGlError("glGetAttribLocation aTextureCoord");
	    if (m_aTextureHandle == -1)
	        throw new RuntimeException("Could not get attrib location for aTextureCoord");

	    m_uMVPMatrixHandle = GLES20.glGetUniformLocation(m_program, "uMVPMatrix");
	    CheckGlError("glGetUniformLocation uMVPMatrix");
	    if (m_uMVPMatrixHandle == -1)
	        throw new RuntimeException("Could not get attrib location for uMVPMatrix");
	    
	    m_uSTMatrixHandle = GLES20.glGetUniformLocation(m_program, "uSTMatrix");
	    CheckGlError("glGetUniformLocation uSTMatrix");
	    if (m_uSTMatrixHandle == -1)
	        throw new RuntimeException("Could not get attrib location for uSTMatrix");
	}

	/**
	 * Returns 0 if the shader cannot be created or fails to compile; on a compile failure the log
	 * is written and the shader deleted.
	 */
	private int LoadShader(int shaderType, String source)
	{
		int shader = GLES20.glCreateShader(shaderType);
		if (shader == 0)
			return 0;

		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0)
		{
			NmgDebug.e(TAG, "Could not compile shader " + shaderType + ":");
			NmgDebug.e(TAG, GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			shader = 0;
		}

		return shader;
	}
	
	/**
	 * Returns 0 on any failure, deleting the vertex shader when the fragment shader fails and
	 * deleting the program when linking fails.
	 */
	private int CreateProgram(String vertexSource, String fragmentSource)
	{
		int vertexShader = LoadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		if (vertexShader == 0)
		{
			NmgDebug.e(TAG, "Vertex shader 0");
			return 0;
		}

		int pixelShader = LoadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (pixelShader == 0)
		{
			NmgDebug.e(TAG, "Pixel shader 0");
			GLES20.glDeleteShader(vertexShader);
			return 0;
		}

		int program = GLES20.glCreateProgram();
		if (program != 0)
		{
			GLES20.glAttachShader(program, vertexShader);
			CheckGlError("glAttachShader");
			
			GLES20.glAttachShader(program, pixelShader);
			CheckGlError("glAttachShader");
			
			GLES20.glLinkProgram(program);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS,
			        linkStatus, 0);
			if (linkStatus[0] != GLES20.GL_TRUE)
			{
				NmgDebug.e(TAG, "Could not link program: ");
				NmgDebug.e(TAG, GLES20.glGetProgramInfoLog(program));
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}
		
		NmgDebug.e(TAG, "program id: " + program);
		
		return program;
	}
	
	/**
	 * Throws on the first GL error it reads, so the loop body runs at most once per call.
	 */
	private void CheckGlError(String op)
	{
	    int error;
	    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
	    {
	    	NmgDebug.e(TAG, op + ": glError " + error);
	    	throw new RuntimeException(op + ": glError " + error);
	    }
	}
}
