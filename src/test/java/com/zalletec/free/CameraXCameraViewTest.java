package com.zalletec.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.camera.view.PreviewView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** CameraViews on the default engine; CameraX finds no camera under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class CameraXCameraViewTest {
    private CameraView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CameraView(activity);
    }

    @Test
    public void hostsThePreviewViewAndStaysSafeWithoutACamera() throws Exception {
        assertTrue(view.getCameraControl() instanceof CameraXControl);
        assertTrue(view.getChildAt(0) instanceof PreviewView);
        assertSame(view.getCameraControl().getDisplayView(), view.getChildAt(0));
        view.start();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(view.getCameraControl().isOpened());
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

    /** 400x200, red on the left half and blue on the right. */
    private static Bitmap halves() {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        int[] red = new int[200 * 200];
        Arrays.fill(red, Color.RED);
        bitmap.setPixels(red, 0, 200, 0, 0, 200, 200);
        return bitmap;
    }

    @Test
    public void crop2RotatesCropsAndScalesABitmap() {
        JSONArray none = new JSONArray();
        Bitmap rotated = view.crop2(halves(), 90, 0, none, none);
        assertEquals(200, rotated.getWidth());
        assertEquals(400, rotated.getHeight());

        // Percent crop, clamped to the picture; a negative width leaves the scaling out.
        Bitmap percent = view.crop2(halves(), 0, -1, JSONArray.parseArray("[80, 10, 40, 50]"), none);
        assertEquals(80, percent.getWidth());
        assertEquals(100, percent.getHeight());
        assertEquals(Color.BLUE, percent.getPixel(40, 50));

        Bitmap pixels = view.crop2(halves(), 0, -1, none, JSONArray.parseArray("[10, 20, 100, 50]"));
        assertEquals(100, pixels.getWidth());
        assertEquals(Color.RED, pixels.getPixel(50, 25));

        Bitmap scaled = view.crop2(halves(), 0, 100, none, none);
        assertEquals(100, scaled.getWidth());
        assertEquals(50, scaled.getHeight());
    }
}
