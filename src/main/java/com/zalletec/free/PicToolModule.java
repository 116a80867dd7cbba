/*
 * Exposes three methods to uni-app JavaScript: two that set and read the camera engine held in
 * CameraEngineConfig, and one that compresses an image file with Compressor. Compression runs on
 * an RxJava io thread and reports back on the main thread. Every reply is a JSON object whose code
 * is 200 on success, 404 for a missing path or file, and 201 when compression fails.
 */
package com.zalletec.free;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;

import id.zelory.compressor.Compressor;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class PicToolModule extends UniModule {


    String TAG = "ZALLETEC_PicTool_MODULE";
    /**
     * A null options object, or a missing or empty engine, falls back to camerax; setEngine also
     * maps any other value but a case-insensitive camera1 to camerax. The reply carries the
     * normalized value, for example "Camera1" is reported as "camera1".
     */
    @UniJSMethod(uiThread = false)
    public void setCameraEngine(JSONObject options, UniJSCallback callback) {
        String engine = options != null ? options.getString("engine") : null;
        if (engine == null || engine.isEmpty()) {
            engine = CameraEngineConfig.ENGINE_CAMERAX;
        }
        CameraEngineConfig.setEngine(engine);
        JSONObject res = new JSONObject();
        res.put("code", 200);
        res.put("engine", CameraEngineConfig.getEngine());
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = false)
    public void getCameraEngine(JSONObject options, UniJSCallback callback) {
        JSONObject res = new JSONObject();
        res.put("code", 200);
        res.put("engine", CameraEngineConfig.getEngine());
        callback.invoke(res);
    }

    /**
     * Runs on the UI thread and needs a non-null options object with a "path" to an existing file;
     * each failed check answers once and returns before any compression.
     */
    @UniJSMethod(uiThread = true)
    public void compressImage(JSONObject options, UniJSCallback callback){
        String path = options.getString("path");
        if (path == null || path.isEmpty()){
            JSONObject res = new JSONObject();
            res.put("code", 404);
            res.put("msg", "path is empty");
            callback.invoke(res);
            return;
        }
        File file = new File(path);
        if (!file.exists()){
            JSONObject res = new JSONObject();
            res.put("code", 404);
            res.put("msg", "file not found");
            callback.invoke(res);
            return;
        }
        Compressor compressor = new Compressor(mUniSDKInstance.getContext());
        // Only the keys present in options override Compressor's own defaults for size and
        // quality.
        if (options.containsKey("maxWidth")) {
            compressor.setMaxWidth(options.getIntValue("maxWidth"));
        }
        if (options.containsKey("maxHeight")) {
            compressor.setMaxHeight(options.getIntValue("maxHeight"));
        }
        if (options.containsKey("quality")) {
            compressor.setQuality(options.getIntValue("quality"));
        }
        // WEBP is the default, and any unrecognized "format" string also selects WEBP.
        Bitmap.CompressFormat format = Bitmap.CompressFormat.WEBP;
        String suffix = ".webp";
        if (options.containsKey("format")) {
            String formatStr = options.getString("format");
            switch (formatStr) {
                case "png":
                    format = Bitmap.CompressFormat.PNG;
                    suffix = ".png";
                    break;
                case "jpeg":
                    format = Bitmap.CompressFormat.JPEG;
                    suffix = ".jpg";
                    break;
                default:
                    format = Bitmap.CompressFormat.WEBP;
                    suffix = ".webp";
                    break;
            }
        }

        // 构建目标文件路径
        String targetPath;
        if (options.containsKey("targetPath") && !options.getString("targetPath").isEmpty()) {
            targetPath = options.getString("targetPath");
        } else {
            // 默认输出到源文件同目录，文件名加上 compress_ 前缀
            String fileName = file.getName();
            String parentDir = file.getParent();
            // For example, /sdcard/a/photo.jpg gives /sdcard/a/compress_photo.jpg, and the
            // extension is then replaced to match the format.
            targetPath = parentDir + File.separator + "compress_" + fileName;
        }
        File targetFile = new File(targetPath);
        String targetDir = targetFile.getParent();
        String targetFileName = targetFile.getName();
        // 确保文件扩展名与格式匹配
        if (targetFileName.lastIndexOf('.') > 0) {
            targetFileName = targetFileName.substring(0, targetFileName.lastIndexOf('.')) + suffix;
        } else {
            targetFileName = targetFileName + suffix;
        }
        // The output directory comes from the target path's parent, and Compressor writes
        // targetFileName inside it.
        compressor.setDestinationDirectoryPath(targetDir);

        // subscribeOn moves the file work to the io scheduler and observeOn delivers both the
        // result and any error on the main thread, so the JS callback is always invoked there.
        compressor.setCompressFormat(format)
                .compressToFileAsFlowable(file, targetFileName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) {
                        JSONObject res = new JSONObject();
                        res.put("code", 200);
                        res.put("path", file.getAbsolutePath()); // 返回完整路径
                        res.put("msg", "compress success");
                        callback.invoke(res);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        JSONObject res = new JSONObject();
                        // Failures answer with 201 and the throwable's message, which may be null.
                        res.put("code",  201);
                        res.put("msg", throwable.getMessage());
                        callback.invoke(res);
                    }
                });

    }


}
