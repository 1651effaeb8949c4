/*
 * Tests camera capture through two still-photo paths, two live-preview paths and gallery saving,
 * with native callbacks replaced by shadows that record into calls. A fake media-store provider
 * keeps a row for each file path it is given. cameraAppReplies plays the camera app: it takes the
 * last capture request and follows the row id in its output URI to that path. It then writes a
 * one-colour PNG there, or nothing, and returns OK or cancelled. Results may arrive after
 * receiveResult returns, so tests call waitForCalls before comparing.
 */
package org.nordemex.NmgCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpNativeActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraTest.ShadowStillCapture.class, CameraTest.ShadowOldCamera.class,
        CameraTest.ShadowRealtimeCapture.class, CameraTest.ShadowRealtimeCapture2.class, CameraTest.ShadowMedia.class, CameraTest.ShadowGL.class})
public class CameraTest
{
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    // Records the still-capture result that would reach native: object id, size, format, pixel
    // count and the first pixel in hex, so one string checks both scaling and colour.
    @Implements(StillCapture.class)
    public static class ShadowStillCapture
    {
        @Implementation
        protected void CaptureSuccess(long obj, int width, int height, int format, int[] data)
        {
            calls.add("success " + obj + " " + width + "x" + height + " " + format + " " + data.length + " " + Integer.toHexString(data[0]));
        }

        @Implementation
        protected void CaptureFailed(long obj) { calls.add("failed " + obj); }
    }

    // Records the older camera API's image and cancel callbacks in the same way.
    @Implements(org.nordemex.NmgSystem.NmgCamera.class)
    public static class ShadowOldCamera
    {
        @Implementation
        protected static void CameraProcessImage(int width, int height, int components, int[] pixels)
        {
            calls.add("image " + width + "x" + height + " " + components + " " + pixels.length + " " + Integer.toHexString(pixels[0]));
        }

        @Implementation
        protected static void CameraDidCancel() { calls.add("cancel"); }
    }

    /** The framework's own decoding of a picked image (Robolectric's shadow hands back a blank one). */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowMedia
    {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri)
        {
            // Calling the real framework method decodes the PNG the test wrote, which is how the
            // fill colour 0xC02010 shows up as the opaque pixel ffc02010 in the recorded calls.
            return Shadow.directlyOn(MediaStore.Images.Media.class, "getBitmap",
                    ClassParameter.from(ContentResolver.class, resolver), ClassParameter.from(Uri.class, uri));
        }
    }

    /** GL's vertex attributes: the four vertices of the camera frame's strip must lie inside the vertex buffer. */
    @Implements(GLES20.class)
    public static class ShadowGL extends ShadowGLES20
    {
        @Implementation
        protected static void glVertexAttribPointerBounds(int index, int size, int type, boolean normalized, int stride, Buffer pointer, int remaining)
        {
            // The fourth vertex starts 3 * stride bytes in, and its attribute takes size * 4
            // bytes; remaining counts floats, so it is multiplied by 4. With stride 16, size 2 and
            // 16 floats left: 48 + 8 = 56 <= 64, which passes.
            assertTrue("an attribute of " + size + " floats reads past the vertex buffer", 3 * stride + size * 4 <= remaining * 4);
        }
    }

    // Both realtime classes report start with the frame size, stop, each new frame and failure
    // through the same four callbacks. They are recorded alike, so one expected list fits either
    // class.
    @Implements(RealtimeCapture.class)
    public static class ShadowRealtimeCapture
    {
        @Implementation
        protected static void CaptureStarted(long obj, int width, int height) { calls.add("started " + obj + " " + width + "x" + height); }

        @Implementation
        protected static void CaptureStopped(long obj) { calls.add("stopped " + obj); }

        @Implementation
        protected static void CaptureFrameAvailable(long obj) { calls.add("frame " + obj); }

        @Implementation
        protected static void CaptureFailed(long obj) { calls.add("failed " + obj); }
    }

    @Implements(RealtimeCapture2.class)
    public static class ShadowRealtimeCapture2
    {
        @Implementation
        protected static void CaptureStarted(long obj, int width, int height) { calls.add("started " + obj + " " + width + "x" + height); }

        @Implementation
        protected static void CaptureStopped(long obj) { calls.add("stopped " + obj); }

        @Implementation
        protected static void CaptureFrameAvailable(long obj) { calls.add("frame " + obj); }

        @Implementation
        protected static void CaptureFailed(long obj) { calls.add("failed " + obj); }
    }

    /** The device's media store: keeps a row for each file it is given or scans. */
    public static class MediaStoreHost extends ContentProvider
    {
        /**
         * Static, so the test can read the rows that the code under test created; cleared in
         * setUp.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Whatever method is named, the path argument becomes a DATA row in the external files
         * table, and the new row's URI comes back under EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String path, Bundle extras)
        {
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Files.getContentUri("external"), row));
            return out;
        }
        /**
         * Ids are 1-based row positions: the first insert returns an id of 1, which
         * cameraAppReplies turns back into rows.get(0).
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    ActivityController<NmgAppStartUpNativeActivity> controller;
    NmgAppStartUpNativeActivity activity;

    @Before
    public void setUp()
    {
        calls.clear();
        MediaStoreHost.rows.clear();
        // Registers the fake under the media store authority, so content calls from the code under
        // test reach it.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(NmgAppStartUpNativeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
        // Idling the main looper runs the work posted during teardown before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void writePhoto(String file, int width, int height) throws Exception
    {
        BufferedImage photo = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
        {
            // Every pixel gets the same colour, so the first pixel of any scaled result can be
            // checked.
            for (int x = 0; x < width; x++) photo.setRGB(x, y, 0xC02010);
        }
        ImageIO.write(photo, "png", new File(file));
    }

    /** The camera app's reply to the last capture request: a photo written to the file behind the given URI, or a cancel. */
    void cameraAppReplies(int width, int height) throws Exception
    {
        // Consumes the last started intent, which must be a capture request, and finds the target
        // file through the row id in its output URI.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String file = MediaStoreHost.rows.get((int) ContentUris.parseId(output) - 1).getAsString(MediaStore.MediaColumns.DATA);
        // A width of 0 means cancel: no file is written and RESULT_CANCELED is returned.
        if (width > 0) writePhoto(file, width, height);
        shadowOf(activity).receiveResult(request, width > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
    }

    static void waitForCalls(int count) throws InterruptedException
    {
        // Polls for up to 10 s, running main-looper work between sleeps. On timeout it returns
        // quietly, and the following assertEquals reports the shortfall.
        long deadline = System.currentTimeMillis() + 10000;
        while (calls.size() < count && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void stillPhotoIsScaledToA256ShortSideAndHandedToNative() throws Exception
    {
        StillCapture capture = new StillCapture();
        capture.Initialise(activity, 77L);
        assertTrue(capture.TakePicture());
        // 640x400 has a short side of 400; scaled to 256, the long side is 640 * 256 / 400 =
        // 409.6, recorded as 409, which gives 409 * 256 pixels.
        cameraAppReplies(640, 400);
        waitForCalls(1);
        assertTrue(capture.TakePicture());
        // A cancelled request reports failure for the same object id.
        cameraAppReplies(0, 0);
        waitForCalls(2);
        capture.Deinitialise();
        assertEquals(List.of("success 77 409x256 4 " + (409 * 256) + " ffc02010", "failed 77"), calls);

        calls.clear();
        org.nordemex.NmgSystem.NmgCamera old = new org.nordemex.NmgSystem.NmgCamera();
        old.Initialise(false);
        String file = new File(activity.getExternalFilesDir(null), "capture.png").getPath();
        assertTrue(old.StartCameraCaptureView(activity, file));
        // 300x600 scales the other way: the short side 300 goes to 256, and the long side 600 *
        // 256 / 300 = 512, giving 256x512.
        cameraAppReplies(300, 600);
        assertFalse("the photo is deleted", new File(file).exists());
        assertTrue(old.StartCameraCaptureView(activity, file));
        cameraAppReplies(0, 0);
        assertTrue(old.StartCameraCaptureView(activity, file));
        // The process was restarted while the camera app ran: the path is gone.
        ReflectionHelpers.setStaticField(org.nordemex.NmgSystem.NmgCamera.class, "s_cameraCaptureTemporaryFile", null);
        // With no stored path, even an OK result is reported as a cancel; that is the second
        // 'cancel' expected below.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        old.Deinitialise();
        assertEquals(List.of("image 256x512 4 " + (256 * 512) + " ffc02010", "cancel", "cancel"), calls);
    }

    @Test
    public void imagesGoToTheGalleryFromTheCameraFolder() throws Exception
    {
        // The default folder ends in /DCIM/Camera and exists after the call; it is deleted so that
        // the next lookup has to find another one.
        String folder = NmgCamera.GetCameraRollPath();
        assertTrue(folder, folder.endsWith("/DCIM/Camera") && new File(folder).isDirectory());
        assertTrue(new File(folder).delete());
        // A sibling folder in the same parent, which the new and the old API both then return.
        File existing = new File(new File(folder).getParentFile(), "100ANDRO");
        assertTrue(existing.mkdirs());
        assertEquals("an existing folder is used", existing.getPath(), NmgCamera.GetCameraRollPath());
        assertEquals(existing.getPath(), org.nordemex.NmgSystem.NmgCamera.GetPathToCameraFolder());

        File photo = new File(existing, "Shot.png");
        writePhoto(photo.getPath(), 8, 8);
        assertTrue(NmgCamera.SaveImageToCameraRoll(activity, photo.getPath()));
        // A missing file returns false and adds no row, so the two rows come from the two
        // successful saves.
        assertFalse(NmgCamera.SaveImageToCameraRoll(activity, existing + "/missing.png"));
        org.nordemex.NmgSystem.NmgCamera.SaveImageToCameraRoll(activity, photo.getPath());
        assertEquals(2, MediaStoreHost.rows.size());
        for (ContentValues row : MediaStoreHost.rows)
        {
            assertEquals(photo.getPath(), row.getAsString(MediaStore.Images.ImageColumns.DATA));
            assertEquals(photo.length(), (long) row.getAsLong(MediaStore.Images.Media.SIZE));
            // The bucket name is the folder name in lower case, and the bucket id is the hash code
            // of the folder's lower-cased path.
            assertEquals("100andro", row.getAsString(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
            assertEquals(existing.getPath().toLowerCase().hashCode(), (int) row.getAsInteger(MediaStore.Images.ImageColumns.BUCKET_ID));
        }
    }

    @Test
    public void withNoCameraNothingStartsAndNothingFails()
    {
        // No camera is registered with either shadow, so every check reports none and the rotation
        // is 0.
        assertFalse(NmgCamera.HasCamera(activity, NmgCamera.BACK_FACING));
        assertFalse(org.nordemex.NmgSystem.NmgCamera.HasCamera(false));
        assertEquals(0, org.nordemex.NmgSystem.NmgCamera.GetFrameDisplayRotation(activity, false, 0));
        org.nordemex.NmgSystem.NmgCamera old = new org.nordemex.NmgSystem.NmgCamera();
        assertFalse(old.RealtimeStartCapture(activity, false, 100));

        RealtimeCapture legacy = new RealtimeCapture();
        // Start returns false without calling back; the expected calls list stays empty, so not
        // even a failure is reported.
        legacy.Initialise(activity, 5L, NmgCamera.BACK_FACING, NmgCamera.CAPTURE_FORMAT_RGBA, 3L);
        assertFalse(legacy.Start());
        legacy.Deinitialise();
        RealtimeCapture2 capture = new RealtimeCapture2();
        capture.Initialise(activity, 6L, NmgCamera.BACK_FACING, NmgCamera.CAPTURE_FORMAT_RGBA, 4L);
        assertFalse(capture.Start());
        capture.Deinitialise();
        assertEquals(List.of(), calls);
    }

    @Test
    public void livePreviewStartsUpdatesAndStopsWithTheActivity()
    {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // One back camera with its sensor at 90 degrees; the legacy frame rotation for display
        // rotation 0 is that same 90.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        assertTrue(org.nordemex.NmgSystem.NmgCamera.HasCamera(false));
        assertFalse(org.nordemex.NmgSystem.NmgCamera.HasCamera(true));
        assertEquals(90, org.nordemex.NmgSystem.NmgCamera.GetFrameDisplayRotation(activity, true, 0));

        // Legacy camera: no front camera, so the back one is used.
        RealtimeCapture legacy = new RealtimeCapture();
        legacy.Initialise(activity, 5L, NmgCamera.FRONT_FACING, NmgCamera.CAPTURE_FORMAT_RGBA, 3L);
        assertTrue(legacy.Start());
        // Update returns the same 90-degree rotation.
        assertEquals(90, legacy.Update());
        legacy.onFrameAvailable(null);
        // Stopping the activity stops the preview and restarting starts it again, which is why
        // 'started 5 640x480' and 'stopped 5' each appear twice.
        controller.pause().stop();
        controller.restart().resume();
        legacy.Stop();
        legacy.Deinitialise();
        assertEquals(List.of("started 5 640x480", "frame 5", "stopped 5", "started 5 640x480", "stopped 5"), calls);

        org.nordemex.NmgSystem.NmgCamera old = new org.nordemex.NmgSystem.NmgCamera();
        old.Initialise(false);
        assertTrue(old.RealtimeStartCapture(activity, false, 100));
        assertTrue(old.RealtimeIsCapturing());
        assertEquals(640, old.RealtimeGetPreviewWidth());
        old.RealtimeRenderCameraFrame();
        // The old API also follows the activity: capture stops on stop and resumes on restart.
        controller.pause().stop();
        assertFalse(old.RealtimeIsCapturing());
        controller.restart().resume();
        assertTrue("restarted with the activity", old.RealtimeIsCapturing());
        old.RealtimeStopCapture();
        old.Deinitialise();

        // camera2: the front camera, its sensor turned 270 degrees.
        calls.clear();
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics frontShadow = Shadow.extract(front);
        frontShadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        frontShadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // Three output sizes are offered: 320x240, 640x480 and 1280x720. The recorded start size,
        // 480x640, is 640x480 with its sides exchanged.
        frontShadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(320, 240)).addOutputSize(new Size(640, 480)).addOutputSize(new Size(1280, 720)).build());
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("1", front);
        assertTrue(NmgCamera.HasCamera(activity, NmgCamera.FRONT_FACING));
        assertFalse(NmgCamera.HasCamera(activity, NmgCamera.BACK_FACING));

        RealtimeCapture2 capture = new RealtimeCapture2();
        // Asks for the back camera; only the front one exists, so the front one is used instead.
        capture.Initialise(activity, 6L, NmgCamera.BACK_FACING, NmgCamera.CAPTURE_FORMAT_RGBA, 4L);
        assertTrue(capture.Start());
        assertEquals(0, capture.Update());
        capture.onFrameAvailable(null);
        controller.pause().stop();
        controller.restart().resume();
        capture.Stop();
        capture.Deinitialise();
        assertEquals(List.of("started 6 480x640", "frame 6", "stopped 6", "started 6 480x640", "stopped 6"), calls);
    }
}
