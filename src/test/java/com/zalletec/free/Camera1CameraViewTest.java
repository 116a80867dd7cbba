/*
 * Drives CameraView with the camera1 engine under Robolectric and checks Camera1Control's effects
 * through shadow cameras, raw parameters and the media recorder. Each test starts from a 400x800
 * view with CAMERA granted, a back camera 0 mounted at 90 degrees and a front camera 1 at 270, and
 * a test JPEG ready for captures. Private fields of the control are read by reflection. tearDown
 * stops the view and clears the static engine choice so later tests do not inherit it.
 */
package com.zalletec.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registering the shadow here makes every Camera in these tests use PictureCamera.takePicture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera1CameraViewTest.PictureCamera.class)
public class Camera1CameraViewTest {

    /** Robolectric's camera hands empty bytes; this one hands the picture that the test sets. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Static so a test can swap the bytes before a capture; setUp puts back the unrotated
         * picture for each test.
         */
        static byte[] picture;
        /**
         * The real Camera being shadowed, handed to the callback as the platform would.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // Called at once on the same thread, so Camera1Control's callback clears takingPicture
            // and restarts the preview before takePicture returns.
            jpeg.onPictureTaken(picture, camera);
        }
    }

    private Activity activity;
    private CameraView view;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted before start so Camera1Control opens the camera instead of asking the permission
        // callback.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Ids must be 0 and 1 in order: the back camera is found first, and switching looks for
        // the first front camera.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Set before the CameraView is built; tearDown sets it back to null.
        CameraEngineConfig.setEngine("camera1");
        view = new CameraView(activity);
        // An exact 400x800 layout gives the sizes that tap coordinates and the drawn focus frame
        // are checked against.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 800);
        PictureCamera.picture = picture(ExifInterface.ORIENTATION_NORMAL);
    }

    @After
    public void tearDown() {
        view.stop();
        CameraEngineConfig.setEngine(null);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A 400x200 JPEG, red on the left half and blue on the right, with that EXIF orientation. */
    private byte[] picture(int exifOrientation) throws Exception {
        // Blue everywhere, then a 200x200 red block at the origin covers the left half.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        int[] red = new int[200 * 200];
        Arrays.fill(red, Color.RED);
        bitmap.setPixels(red, 0, 200, 0, 0, 200, 200);
        File file = new File(activity.getCacheDir(), "source.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation tag is written into the saved file afterwards, since compress writes
        // none.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    private Camera camera() {
        // Null while the camera is closed, and a new object after each reopen, so callers fetch it
        // again each time.
        return ReflectionHelpers.getField(view.getCameraControl(), "camera");
    }

    /**
     * Arguments are key, value pairs of raw parameter strings; an odd count throws on the last
     * key. The tests read later values through the returned object.
     */
    private Camera.Parameters params(String... keyValues) {
        Camera.Parameters params = camera().getParameters();
        for (int i = 0; i < keyValues.length; i += 2) params.set(keyValues[i], keyValues[i + 1]);
        camera().setParameters(params);
        return params;
    }

    /** Takes a picture into a file; returns the saved JPEG, checked against the callback's bitmap. */
    private Bitmap take(int width, JSONArray crop, JSONArray cropPx) throws Exception {
        File file = new File(activity.getCacheDir(), "taken.jpg");
        AtomicReference<Bitmap> handed = new AtomicReference<>();
        view.takePicture(width, 90, file, crop, cropPx, handed::set);
        // Waits up to about five seconds, 500 tries of 10 ms; if the callback never comes, the
        // next lines fail on a null bitmap.
        for (int i = 0; i < 500 && handed.get() == null; i++) Thread.sleep(10);
        byte[] saved = Files.readAllBytes(file.toPath());
        Bitmap decoded = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        // The file on disk and the bitmap handed to the callback must match in size.
        assertEquals(handed.get().getWidth(), decoded.getWidth());
        assertEquals(handed.get().getHeight(), decoded.getHeight());
        return decoded;
    }

    private static boolean isRed(int pixel) {
        // Loose thresholds allow for JPEG colour error.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    @Test
    public void startRunsThePreviewAndStopReleasesTheCamera() {
        view.start();
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(view.getKeepScreenOn());
        assertTrue(view.getCameraControl().isOpened());
        // The SurfaceView from the control is the view's first child.
        assertSame(view.getCameraControl().getDisplayView(), view.getChildAt(0));
        view.stop();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(view.getKeepScreenOn());
        assertFalse(view.getCameraControl().isOpened());
    }

    @Test
    public void picturesAreRotatedCroppedMirroredAndScaled() throws Exception {
        view.start();
        JSONArray none = new JSONArray();
        // EXIF 90 turns the 400x200 picture into 200x400.
        PictureCamera.picture = picture(ExifInterface.ORIENTATION_ROTATE_90);
        Bitmap rotated = take(0, none, none);
        // Camera1Control restarts the preview before handing over the JPEG.
        assertTrue(shadowOf(camera()).isPreviewing()); // the preview goes on after the picture
        assertEquals(200, rotated.getWidth());
        assertEquals(400, rotated.getHeight());
        view.imgOrientaion = 180; // forced, in place of the EXIF rotation
        // A half turn keeps the 400 width where the EXIF quarter turn gave 200.
        assertEquals(400, take(0, none, none).getWidth());
        // From here takes come out at 400x200 although the picture still carries EXIF 90, as the
        // 100x50 scaled take shows.
        view.imgOrientaion = 0;

        // [80, 10, 40, 50] is clamped to a width of 20 percent: 80x100 at the right edge. A
        // negative width leaves out the scaling (whose matrix Robolectric draws blank).
        JSONArray crop = JSONArray.parseArray("[80, 10, 40, 50]");
        // The 20 percent width starting at 80 percent of 400 spans x 320 to 400, and 10 percent of
        // 200 gives y 20; that strip is all blue, so its middle is not red.
        Bitmap back = take(-1, crop, none);
        assertEquals(80, back.getWidth());
        assertEquals(100, back.getHeight());
        assertFalse(isRed(back.getPixel(40, 50)));

        // Pixel values here: x 10 to 110 and y 20 to 70 lie inside the red left half, so the
        // middle pixel is red.
        Bitmap pixels = take(-1, none, JSONArray.parseArray("[10, 20, 100, 50]"));
        assertEquals(100, pixels.getWidth());
        assertEquals(50, pixels.getHeight());
        assertTrue(isRed(pixels.getPixel(50, 25)));
        // A width of 0 also keeps the cropped size.
        Bitmap pixelsKeptSize = take(0, none, JSONArray.parseArray("[10, 20, 100, 50]"));
        assertEquals(100, pixelsKeptSize.getWidth());
        assertEquals(50, pixelsKeptSize.getHeight());

        // A width of 100 scales 400x200 down by four, keeping 2:1, to 100x50.
        Bitmap scaled = take(100, none, none);
        assertEquals(100, scaled.getWidth());
        assertEquals(50, scaled.getHeight());

        // Camera 1 faces front, so the picture is mirrored and the same crop lands on x 0 to 80 of
        // the source.
        view.switchCamera();
        Bitmap front = take(-1, crop, none); // mirrored: the same region from the left edge
        assertEquals(80, front.getWidth());
        assertTrue(isRed(front.getPixel(40, 50)));
    }

    /**
     * Returns whether the view consumed the down event; the up comes 50 ms later at the same
     * point.
     */
    private boolean tap(float x, float y) {
        boolean down = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        return down;
    }

    private RectF frameRect;
    private Paint framePaint;

    /** Draws the view and keeps the focus frame drawn over the preview; false when there is none. */
    private boolean drawsFrame() {
        // Cleared first so that a draw with no rectangle is seen as no frame.
        frameRect = null;
        // The canvas keeps only the last rectangle drawn and its paint instead of drawing it.
        view.draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                frameRect = new RectF(rect);
                framePaint = new Paint(paint);
            }
        });
        return frameRect != null;
    }

    @Test
    public void tapFocusesAndBlinksTheFrameOnlyWhenManualFocusIsOn() {
        view.start();
        // A nonzero max-num-focus-areas makes isManualFocusSupported true for the open camera.
        params("max-num-focus-areas", "1");
        // With manual focus off the tap is not consumed and no focus area is set.
        assertFalse(tap(200, 400));
        assertNull(camera().getParameters().getFocusAreas());
        assertFalse(drawsFrame());

        view.mManualFocusEnabled = true;
        assertTrue(tap(200, 400));
        List<Camera.Area> areas = camera().getParameters().getFocusAreas();
        assertEquals(1, areas.size());
        // The centre gives fractions 0.5, 0.5, hence point 0, 0 in the -1000..1000 space; rotation
        // keeps it there, so the 200-wide area starts at -100.
        assertEquals(-100, areas.get(0).rect.left, 1); // the middle of the view
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        assertTrue(drawsFrame());
        // A 100x100 frame centred on the tap at 200, 400.
        assertEquals(new RectF(150, 350, 250, 450), frameRect);
        assertEquals(Color.GREEN, framePaint.getColor());
        // Running the main looper's pending tasks shows the frame at lower alpha.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawsFrame());
        assertEquals(100, framePaint.getAlpha()); // blinking
        // Three seconds later the frame is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(drawsFrame());
    }

    /**
     * Builds an event with one finger per x value, all at y 400 with pointer ids 0, 1 and so on.
     */
    private static MotionEvent pinch(int action, long time, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 400;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsInWhenZoomIsOn() {
        view.start();
        // Five zoom ratios, steps 0 to 4, from 1x to 3x, starting at step 0.
        Camera.Parameters params = params("zoom-supported", "true", "max-zoom", "4",
                "zoom-ratios", "100,150,200,250,300", "zoom", "0");
        view.mZoomEnabled = true;
        view.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, 0, 100));
        // Action index 1 marks the second finger going down.
        view.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 300));
        for (int i = 1; i <= 5; i++) {
            // Each move spreads the fingers 40 px further apart, from 200 to 400 in five moves, so
            // the scale factor stays above 1 and the zoom step rises.
            view.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 10 + 20 * i, 100 - 20 * i, 300 + 20 * i));
        }
        assertTrue(params.getZoom() > 0);
        // The last ratio, 300, in tenths: 300 / 10 = 30.
        assertEquals(30, view.getCameraControl().getMaxZoom());
    }

    @Test
    public void flashModesReachTheCameraParameters() {
        view.start();
        // Listing the modes as supported lets applyFlash set them; without a list it sets nothing.
        Camera.Parameters params = params("flash-mode-values", "off,torch,auto");
        view.setFlashMode(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        view.setFlashAuto();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, params.getFlashMode());
        view.setFlashMode(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
    }

    @Test
    public void switchesCameraAndSetsExposureWithinItsRange() {
        view.start();
        view.switchCamera();
        // isCameraFront is false on camera 0, so setIsBack(false) picks the first front camera, 1,
        // and the open camera is reopened on it.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(view.getCameraControl().isCameraFront());
        assertEquals(1, view.getCameraControl().getCameraId());

        view.setExposureCompensation(3);
        assertEquals(3, camera().getParameters().getExposureCompensation());
        // 9 lies outside the shadow camera's -6..6 range, so the 3 stays.
        view.setExposureCompensation(9);
        assertEquals(3, camera().getParameters().getExposureCompensation());
        assertEquals(-6, view.getExposureCompensationVal().getIntValue("min"));
        assertEquals(6, view.getExposureCompensationVal().getIntValue("max"));
    }

    @Test
    public void controlHandsFramesZoomsListsSizesAndRotates() {
        ICameraControl control = view.getCameraControl();
        // Without an open camera readParameters opens camera 0 only to read its sizes.
        assertEquals(3, control.getCustomPicSizes(0).size()); // read with the camera closed
        view.start();
        // With the 9:16 default scale chooseSize looks for 16:9 and keeps the largest nearest
        // preview size.
        assertEquals(640, control.getPreviewWidth());
        List<byte[]> frames = new ArrayList<>();
        control.setDetectCallback((data, rotation) -> {
            frames.add(data);
            return 0;
        });
        // Sized for a 640x480 frame at 12 bits per pixel; the callback passes the array itself on.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(camera()).invokePreviewCallback(frame);
        // With aborting set the preview callback skips the detect callback, so only the first
        // frame arrives.
        control.getAbortingScan().set(true);
        shadowOf(camera()).invokePreviewCallback(frame);
        assertEquals(1, frames.size());
        assertSame(frame, frames.get(0));

        Camera.Parameters params = params("zoom-supported", "true", "max-zoom", "4", "zoom-ratios", "100,150,200,250,300");
        // 50 / 100 of max zoom 4 gives step 2.
        control.setZoom(50);
        assertEquals(2, params.getZoom());
        // 5 is clamped to 1 before scaling, so 1 x 4 gives step 4.
        control.setLinearZoom(5f);
        assertEquals(4, params.getZoom());

        // The shadow lists no video sizes, so the two preview sizes come back.
        assertEquals(2, control.getCustomVideoSizes(0).size()); // no video sizes: the preview sizes
        control.setCustomOptSize(new Size(320, 240));
        // The camera is open, so it is released and reopened, and chooseSize returns the offered
        // custom 320x240.
        control.reSetPreviewSize();
        assertEquals(320, control.getPreviewWidth());
        assertEquals(320, camera().getParameters().getPreviewSize().width);

        // The assertions fit a screen rotation of 90 with the back camera at 90: preview (90 - 90
        // + 360) % 360 = 0 and pictures (90 + 90) % 360 = 180.
        view.setOrientation(CameraView.ORIENTATION_HORIZONTAL);
        assertEquals(0, shadowOf(camera()).getDisplayOrientation());
        assertEquals(180, camera().getParameters().getInt("rotation"));
    }

    @Test
    public void recordsVideoFromTheCameraAndHandsOnTheFile() {
        // A high-quality profile for camera 0 with 1920x1080 frames, which startRecord uses since
        // the camera has it.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 10_000_000, 30, 1920, 1080, 3, 128000, 48000, 2));
        view.start();
        ICameraControl control = view.getCameraControl();
        // A custom bit rate above 0 replaces the profile's.
        control.setCustomBitRate(2_000_000);
        File file = new File(activity.getCacheDir(), "video.mp4");
        List<String> finished = new ArrayList<>();
        // Frame rate 0 keeps the profile's frame rate.
        assertTrue(control.startRecord(CamcorderProfile.QUALITY_HIGH, 0, file, (path, cover) -> finished.add(path)));
        // The private recorder field is set only after a successful start.
        MediaRecorder recorder = ReflectionHelpers.getField(control, "mediaRecorder");
        assertEquals(file.getPath(), shadowOf(recorder).getOutputPath());
        assertEquals(2_000_000, shadowOf(recorder).getVideoEncodingBitRate());
        assertEquals(1920, shadowOf(recorder).getVideoWidth());
        // The recorder was handed the open camera after it was unlocked.
        assertSame(camera(), shadowOf(recorder).getCamera());
        control.stopRecord();
        // The stop succeeds, so the listener gets the file's path rather than null.
        assertEquals(List.of(file.getPath()), finished);
    }

    @Test
    public void missingPermissionIsReportedAndRefreshPermissionStartsTheCamera() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        int[] asked = {0};
        // Counts each request; the returned boolean is always true.
        view.getCameraControl().setPermissionCallback(() -> ++asked[0] > 0);
        view.start();
        // start asks once and opens nothing.
        assertEquals(1, asked[0]);
        assertFalse(view.getCameraControl().isOpened());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission now held, refreshPermission runs start and the camera opens.
        view.getCameraControl().refreshPermission();
        assertNotNull(camera());
    }
}
