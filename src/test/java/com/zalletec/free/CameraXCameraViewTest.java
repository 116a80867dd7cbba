/*
 * Checks a CameraView built on the default engine, whose control is a CameraXControl, under
 * Robolectric where no camera exists. Each test gets a fresh activity and view. The first test
 * drives the view from start to stop and expects every call to return without a bound camera. The
 * second hands the private yuv420ToNv21 method a hand-built padded frame. The third checks crop2's
 * rotation, percent and pixel crops and scaling on a bitmap whose two halves differ in colour.
 */
package com.zalletec.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Looper;
import android.view.Surface;

import androidx.camera.core.ImageCapture;
import androidx.camera.view.PreviewView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** CameraViews on the default engine; CameraX finds no camera under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class CameraXCameraViewTest {
    /**
     * Rebuilt before every test, so settings made in one test never reach another.
     */
    private CameraView view;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the view gets a live
        // context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CameraView(activity);
    }

    @Test
    public void hostsThePreviewViewAndStaysSafeWithoutACamera() throws Exception {
        assertTrue(view.getCameraControl() instanceof CameraXControl);
        assertTrue(view.getChildAt(0) instanceof PreviewView);
        assertSame(view.getCameraControl().getDisplayView(), view.getChildAt(0));
        view.start();
        // Fifty rounds of idling the main looper with 10 ms sleeps give the asynchronous camera
        // setup about half a second to settle before isOpened is read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(view.getCameraControl().isOpened());
        // Top 100 and bottom 740 make the view 640 high, and the preview child takes that full
        // height.
        view.layout(0, 100, 480, 740);
        assertEquals(640, view.getChildAt(0).getHeight());
        // The use cases are built though no camera binds them; a rebind keeps the custom rotation.
        view.getCameraControl().setCustomRotation(90);
        view.switchCamera();
        // The rebuilt ImageCapture is read by reflection because the view exposes no getter for
        // it.
        ImageCapture capture = ReflectionHelpers.getField(view.getCameraControl(), "imageCapture");
        assertEquals(Surface.ROTATION_90, capture.getTargetRotation());
        // With no bound camera, the flash, zoom and focus calls pass as long as they don't throw,
        // and the exposure range falls back to 0..0.
        view.setFlashMode(true);
        view.getCameraControl().setZoom(50);
        view.getCameraControl().autoFocus();
        JSONObject range = view.getExposureCompensationVal();
        assertEquals(0, range.getIntValue("min"));
        assertEquals(0, range.getIntValue("max"));
        assertEquals(ICameraControl.FLASH_MODE_TORCH, view.getCameraControl().getFlashMode());
        view.stop();
        assertFalse(view.getKeepScreenOn());
    }

    /** A plane over bytes from offset to the end, as a camera hands it. */
    private static Image.Plane plane(byte[] bytes, int offset, int rowStride, int pixelStride) {
        // slice() moves index 0 to bytes[offset]. For the U plane over vu from offset 1 with pixel
        // stride 2, that makes the U samples 30, 31, 32, 33 and the V samples 20, 21, 22, 23.
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, bytes.length - offset).slice();
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Test
    public void framesBecomeNv21WithoutTheRowPadding() throws Exception {
        // A 4x4 frame whose rows are padded to 8 bytes (9 marks padding); V and U interleave.
        byte[] y = new byte[28];
        Arrays.fill(y, (byte) 9);
        // Sample i goes to row i/4 at stride 8, so i = 5 lands at y[9]. The last row ends at byte
        // 28 = 3*8+4 with no trailing padding.
        for (int i = 0; i < 16; i++) y[i / 4 * 8 + i % 4] = (byte) i;
        // The chroma is 2x2 for a 4x4 frame: row 0 is in bytes 0-3, then four padding bytes, then
        // row 1 is in bytes 8-11.
        byte[] vu = {20, 30, 21, 31, 9, 9, 9, 9, 22, 32, 23, 33};
        Image.Plane[] planes = {plane(y, 0, 8, 1), plane(vu, 1, 8, 2), plane(vu, 0, 8, 2)};
        Image image = new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return 4; }
            public int getHeight() { return 4; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Image.Plane[] getPlanes() { return planes; }
            public void close() { }
        };
        // The method is private, so it is called reflectively; ClassParameter picks the overload
        // that takes an Image.
        byte[] nv21 = ReflectionHelpers.callInstanceMethod(view.getCameraControl(), "yuv420ToNv21",
                ReflectionHelpers.ClassParameter.from(Image.class, image));
        // This is the 16 luma bytes with every 9 dropped, then four chroma pairs with V before U,
        // as NV21 orders them.
        byte[] expected = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 20, 30, 21, 31, 22, 32, 23, 33};
        assertArrayEquals(expected, nv21);
    }

    /** 400x200, red on the left half and blue on the right. */
    private static Bitmap halves() {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        int[] red = new int[200 * 200];
        Arrays.fill(red, Color.RED);
        // The stride of 200 writes a 200x200 red block at the origin, covering the left half of
        // the 400x200 picture.
        bitmap.setPixels(red, 0, 200, 0, 0, 200, 200);
        return bitmap;
    }

    @Test
    public void crop2RotatesCropsAndScalesABitmap() {
        JSONArray none = new JSONArray();
        // A 90-degree turn swaps 400x200 to 200x400. With empty crops and a third argument of 0,
        // no other change is made.
        Bitmap rotated = view.crop2(halves(), 90, 0, none, none);
        assertEquals(200, rotated.getWidth());
        assertEquals(400, rotated.getHeight());

        // Percent crop, clamped to the picture; a negative width leaves the scaling out.
        Bitmap percent = view.crop2(halves(), 0, -1, JSONArray.parseArray("[80, 10, 40, 50]"), none);
        assertEquals(80, percent.getWidth());
        assertEquals(100, percent.getHeight());
        assertEquals(Color.BLUE, percent.getPixel(40, 50));

        // The pixel crop starts at x = 10, so point (50, 25) falls at x = 60, inside the red half.
        Bitmap pixels = view.crop2(halves(), 0, -1, none, JSONArray.parseArray("[10, 20, 100, 50]"));
        assertEquals(100, pixels.getWidth());
        assertEquals(Color.RED, pixels.getPixel(50, 25));

        // A width of 100 scales 400x200 down by four, keeping the 2:1 shape, to 100x50.
        Bitmap scaled = view.crop2(halves(), 0, 100, none, none);
        assertEquals(100, scaled.getWidth());
        assertEquals(50, scaled.getHeight());
    }
}
