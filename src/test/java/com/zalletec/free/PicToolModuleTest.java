/*
 * Tests PicToolModule's camera-engine setting and its compressImage answers under Robolectric.
 * Before each test, the activity is registered with UTSAndroid and an 800x600 solid JPEG is
 * written into the cache folder as the source. engineAfter sets an engine and reads it back.
 * compress sends options and polls for the asynchronous answer. The checks cover which control
 * later CameraViews get, the output format, name and size, and the error codes.
 */
package com.zalletec.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import io.dcloud.uts.UTSAndroid;

@RunWith(RobolectricTestRunner.class)
public class PicToolModuleTest {
    private Activity activity;
    /**
     * The engine choice outlives the module object, so the loop below sets camera1 before each
     * fallback case instead of relying on a prior state.
     */
    private final PicToolModule module = new PicToolModule();
    private File source;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UTSAndroid.setUniActivity(activity);
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        source = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private JSONObject engineAfter(JSONObject options) {
        AtomicReference<Object> result = new AtomicReference<>();
        module.setCameraEngine(options, result::set);
        AtomicReference<Object> read = new AtomicReference<>();
        module.getCameraEngine(null, read::set);
        // Both callbacks must hand back equal answers: getCameraEngine reports what the last
        // setCameraEngine answered.
        assertEquals(result.get(), read.get());
        return (JSONObject) result.get();
    }

    @Test
    public void cameraEngineChoosesTheControlOfViewsBuiltAfterwards() {
        // Mixed case is accepted and reported in lower case.
        assertEquals("camera1", engineAfter(JSONObject.parseObject("{\"engine\":\"CaMeRa1\"}")).getString("engine"));
        assertTrue(new CameraView(activity).getCameraControl() instanceof Camera1Control);
        // camera2 is answered with code 200, yet the views built afterwards get a CameraXControl.
        assertEquals(200, engineAfter(JSONObject.parseObject("{\"engine\":\"camera2\"}")).getIntValue("code"));
        assertTrue(new CameraView(activity).getCameraControl() instanceof CameraXControl);

        // An empty engine and null options both fall back to camerax. Setting camera1 first makes
        // that fallback a visible change.
        for (JSONObject options : new JSONObject[] {JSONObject.parseObject("{\"engine\":\"\"}"), null}) {
            engineAfter(JSONObject.parseObject("{\"engine\":\"camera1\"}"));
            assertEquals("camerax", engineAfter(options).getString("engine"));
        }
    }

    private JSONObject compress(String options) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        module.compressImage(JSONObject.parseObject(options), result::set);
        // Up to 500 rounds of 10 ms, about five seconds. The method returns null if no answer
        // arrives.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (JSONObject) result.get();
    }

    @Test
    public void compressesIntoEachFormatWithinTheLimits() throws Exception {
        // Each pair is a requested format and the extension expected on the output file. gif
        // yields a .webp file.
        String[][] cases = {{"png", ".png"}, {"jpeg", ".jpg"}, {"gif", ".webp"}};
        for (String[] c : cases) {
            // 800x600 halves to 400x300 and then to exactly 200x150. One more halving would fall
            // below the limits.
            JSONObject res = compress("{\"path\":\"" + source + "\",\"maxWidth\":200,\"maxHeight\":150,\"format\":\"" + c[0] + "\"}");
            assertEquals(200, res.getIntValue("code"));
            File out = new File(res.getString("path"));
            // The output goes next to the source, named compress_ plus the source's base name and
            // the format's extension.
            assertEquals(new File(source.getParent(), "compress_photo" + c[1]), out);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(out.getPath(), bounds);
            // Compressor halves the picture while it stays at least as large as the limits.
            assertEquals(200, bounds.outWidth);
            assertEquals(150, bounds.outHeight);
        }

        File target = new File(activity.getFilesDir(), "small.png");
        // With no format given and quality 50, the .png in targetPath is swapped for .webp.
        JSONObject res = compress("{\"path\":\"" + source + "\",\"quality\":50,\"targetPath\":\"" + target + "\"}");
        assertEquals(new File(activity.getFilesDir(), "small.webp").getPath(), res.getString("path"));
        assertTrue(BitmapFactory.decodeFile(res.getString("path")) != null);
    }

    @Test
    public void answersErrorsForEmptyPathMissingFileAndNoImage() throws Exception {
        // A blank path and a missing path key both give 404 with the same message.
        for (String options : new String[] {"{\"path\":\"\"}", "{}"}) {
            JSONObject empty = compress(options);
            assertEquals(404, empty.getIntValue("code"));
            assertEquals("path is empty", empty.getString("msg"));
        }
        JSONObject missing = compress("{\"path\":\"" + new File(source.getParent(), "none.jpg") + "\"}");
        assertEquals(404, missing.getIntValue("code"));
        assertEquals("file not found", missing.getString("msg"));

        // The target's folder would have to sit inside the source file, so writing fails.
        JSONObject failed = compress("{\"path\":\"" + source + "\",\"targetPath\":\"" + source + "/out.png\"}");
        // Code 201 marks a failed write, as distinct from the 404 input errors above.
        assertEquals(201, failed.getIntValue("code"));
    }
}
