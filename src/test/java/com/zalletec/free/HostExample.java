/*
 * Acts as the uni-app host would: it registers an activity with UTSAndroid, builds the plug-in
 * classes, calls them the way JavaScript calls would, and prints each answer. run() takes four
 * steps in a fixed order on one activity: the picture tool, Camera1 and then CameraX views, the
 * recorder reached through its JavaScript proxy, and the two entry activities. Asynchronous
 * answers are caught in AtomicReferences and waited for with waitFor, which keeps the main looper
 * running so posted callbacks fire. The engine set through PicToolModule decides the control of
 * every CameraView built after it.
 */
package com.zalletec.free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSBridge;
import io.dcloud.uts.UTSCallback;
import uts.sdk.modules.limeRecorder.IndexKt;
import uts.sdk.modules.limeRecorder.LimeRecorderManagerByJsProxy;
import uts.sdk.modules.limeRecorder.LimeRecorderManagerOnFrameRecordedListenerResult;
import uts.sdk.modules.limeRecorder.LimeRecorderManagerStartOptionJSONObject;
import uts.sdk.modules.limeRecorder.RecorderManagerTest;

/**
 * The host example: does what the uni-app runtime does with these plug-ins (creates their classes,
 * hands them an activity, calls their methods as JavaScript would) and prints each result. Run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera1CameraViewTest.PictureCamera.class)
public class HostExample {

    /**
     * Makes a solid-colour JPEG at quality 90. It supplies the file for compressImage and the
     * picture the shadowed Camera1 hands back.
     */
    static byte[] jpegOf(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds, for at most that many milliseconds. */
    static void waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 10 ms, so millis / 10 rounds give about that many milliseconds. The
        // condition is checked first, so the method returns at once when it already holds. A
        // timeout just returns, and the caller must check what arrived. With a condition of false,
        // the method works as a pause that still runs main-looper tasks.
        for (long i = 0; i < millis / 10 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void print(String what, Object result) {
        // Strings are printed as they are; anything else is printed as fastjson JSON.
        System.out.println("[host] " + what + " -> " + (result instanceof String ? result : JSON.toJSONString(result)));
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The permissions are granted before any plug-in runs, so the camera and recorder steps
        // find them in place.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        UTSAndroid.setUniActivity(activity);
        pictureTool(activity);
        cameraViews(activity);
        recorder();
        weChat(activity);
    }

    private void pictureTool(Activity activity) throws Exception {
        PicToolModule picTool = new PicToolModule();
        // The answer arrives through the callback. PicToolModuleTest shows that the engine name is
        // matched regardless of case.
        picTool.setCameraEngine(JSON.parseObject("{\"engine\":\"Camera1\"}"), res -> print("setCameraEngine Camera1", res));
        picTool.getCameraEngine(null, res -> print("getCameraEngine", res));

        File photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpegOf(1600, 1200, Color.rgb(30, 120, 200)));
        }
        AtomicReference<Object> result = new AtomicReference<>();
        // The path is pasted into the JSON text, and the answer comes back on the callback. It is
        // awaited for up to ten seconds.
        picTool.compressImage(JSON.parseObject("{\"path\":\"" + photo + "\",\"maxWidth\":400,\"maxHeight\":400,\"format\":\"jpeg\"}"), result::set);
        waitFor(10000, () -> result.get() != null);
        print("compressImage " + photo.length() + " bytes", result.get());
        // An error answer may carry no path, so the size of the output file is printed only when a
        // path came back.
        String path = ((JSONObject) result.get()).getString("path");
        if (path != null) print("compressed file", new File(path).length() + " bytes");
    }

    private void cameraViews(Activity activity) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Gives the shadowed Camera1 API one back-facing camera at id 0 with sensor orientation
        // 90, so the Camera1 control has something to open.
        ShadowCamera.addCameraInfo(0, back);
        // The PictureCamera shadow, installed through @Config, hands back this 640x480 grey JPEG
        // when a picture is taken.
        Camera1CameraViewTest.PictureCamera.picture = jpegOf(640, 480, Color.GRAY);

        CameraView camera1 = new CameraView(activity);
        // Setting the view as the content view attaches it to the activity's window before start.
        activity.setContentView(camera1);
        camera1.start();
        print("Camera1 control", camera1.getCameraControl().getClass().getSimpleName());
        print("Camera1 start: opened", camera1.getCameraControl().isOpened() + ", preview "
                + camera1.getCameraControl().getPreviewWidth() + "x" + camera1.getCameraControl().getPreviewHeight());
        print("Camera1 exposure range", camera1.getExposureCompensationVal());
        File picture = new File(activity.getCacheDir(), "picture.jpg");
        AtomicReference<Bitmap> taken = new AtomicReference<>();
        camera1.takePicture(240, 85, picture, new JSONArray(), new JSONArray(), taken::set);
        // The picture answer is asynchronous; a timeout would leave taken null.
        waitFor(10000, () -> taken.get() != null);
        print("Camera1 takePicture", taken.get().getWidth() + "x" + taken.get().getHeight()
                + " bitmap, " + picture.length() + " bytes in " + picture.getName());
        camera1.stop();
        print("Camera1 stop: opened", String.valueOf(camera1.getCameraControl().isOpened()));

        // A fresh PicToolModule still changes the engine for later views, so the CameraView built
        // next gets a CameraXControl.
        new PicToolModule().setCameraEngine(JSON.parseObject("{\"engine\":\"camerax\"}"), res -> print("setCameraEngine camerax", res));
        CameraView cameraX = new CameraView(activity);
        activity.setContentView(cameraX);
        cameraX.start();
        // With a condition that never holds, this is a fixed second of idling that lets CameraX's
        // attempt to open run its course.
        waitFor(1000, () -> false);
        print("CameraX control", cameraX.getCameraControl().getClass().getSimpleName());
        print("CameraX start (no camera here): opened", String.valueOf(cameraX.getCameraControl().isOpened()));
        print("CameraX exposure range", cameraX.getExposureCompensationVal());
        AtomicReference<Bitmap> takenX = new AtomicReference<>();
        cameraX.takePicture(240, 85, new File(activity.getCacheDir(), "pictureX.jpg"), new JSONArray(), new JSONArray(), takenX::set);
        // With no bound camera the callback may never fire, so takenX can stay null, and the print
        // allows for that.
        waitFor(1000, () -> takenX.get() != null);
        print("CameraX takePicture", takenX.get() == null ? "no picture: no camera is bound" : "a picture");
        cameraX.stop();
    }

    private void recorder() throws Exception {
        // The paced source feeds counting bytes at real-time speed instead of Robolectric's
        // instant zeros.
        ShadowAudioRecord.setSource(new RecorderManagerTest.PacedSource());
        int id = IndexKt.getRecorderManagerByJs();
        // The Kotlin entry returns a numeric id, and UTSBridge maps it to the proxy object that
        // JavaScript calls would reach.
        LimeRecorderManagerByJsProxy proxy = (LimeRecorderManagerByJsProxy) UTSBridge.getJavaScriptClassInstance(id);
        print("getRecorderManagerByJs", "id " + id);
        AtomicReference<Object> stopped = new AtomicReference<>();
        // A one-element array lets the anonymous callback below increment the count.
        int[] frames = {0};
        proxy.onStartByJs(printing("onStart", null));
        proxy.onFrameRecordedByJs(new UTSCallback() {
            @Override
            public void invoke(Object... args) {
                LimeRecorderManagerOnFrameRecordedListenerResult frame = (LimeRecorderManagerOnFrameRecordedListenerResult) args[0];
                // Only the first two frames and the last frame are printed, though every frame is
                // counted.
                if (frames[0]++ < 2 || frame.isLastFrame()) {
                    print("onFrameRecorded", frame.getBase64().length() + " base64 chars, last frame " + frame.isLastFrame());
                }
            }
        });
        proxy.onStopByJs(printing("onStop", stopped));
        LimeRecorderManagerStartOptionJSONObject options = new LimeRecorderManagerStartOptionJSONObject();
        options.setFormat("wav");
        options.setSampleRate(8000);
        options.setNumberOfChannels(1);
        options.setFrameSize(4);
        proxy.startByJs(options);
        // Records for about 1.5 s, then stops. The stop callback then fills stopped, which is what
        // the next wait watches for.
        waitFor(1500, () -> false);
        proxy.stopByJs();
        waitFor(10000, () -> stopped.get() != null);
        print("frames recorded", String.valueOf(frames[0]));
    }

    /**
     * Prints the first argument and, when into is given, stores it so a waitFor can see that the
     * callback has fired.
     */
    private static UTSCallback printing(String what, AtomicReference<Object> into) {
        return new UTSCallback() {
            @Override
            public void invoke(Object... args) {
                print(what, args[0]);
                if (into != null) into.set(args[0]);
            }
        };
    }

    private void weChat(Activity activity) throws Exception {
        for (String name : new String[] {"WXEntryActivity", "WXPayEntryActivity"}) {
            // Each entry activity is looked up by explicit component in the app's own package, so
            // resolving it depends on the manifest declaring it.
            Intent intent = new Intent().setComponent(new ComponentName("com.talnenex.ylx", "com.talnenex.ylx.wxapi." + name));
            ResolveInfo info = activity.getPackageManager().resolveActivity(intent, 0);
            // Builds the resolved class and runs it through setup. isFinishing then shows whether
            // the activity closed itself during creation.
            Activity started = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            print("start " + name, info.activityInfo.name + " exported=" + info.activityInfo.exported
                    + ", finished itself=" + started.isFinishing());
        }
    }
}
