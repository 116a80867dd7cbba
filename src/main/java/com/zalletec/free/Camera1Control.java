package com.zalletec.free;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * android.hardware.Camera implementation of ICameraControl. Settings made while the camera is
 * closed apply at the next start.
 */
@SuppressWarnings("deprecation")
public class Camera1Control implements ICameraControl {

    private static final String TAG = "Camera1Control";

    private final Context context;
    private final SurfaceView previewView;
    private boolean surfaceReady = false;

    private Camera camera;
    /** The open camera's info, read once when it opens. */
    private Camera.CameraInfo openInfo;
    private int cameraId = -1;
    private boolean isBack = true;
    private int flashMode = FLASH_MODE_OFF;
    private int scaleWidth = 9;
    private int scaleHeight = 16;
    /** Screen rotation in degrees, as CameraView.setOrientation passes it. */
    private int screenRotation = 0;
    private int customRotation = -1;
    private int customBitRate = -1;
    private Size customVideoSize;
    private Size customOptSize;
    private Size customPicSize;
    private Camera.Size previewSize;
    private OnDetectPictureCallback detectCallback;
    private PermissionCallback permissionCallback;
    private final AtomicBoolean takingPicture = new AtomicBoolean(false);
    private final AtomicBoolean abortingScan = new AtomicBoolean(false);
    /** The wanted zoom ratio in hundredths, kept as a float so that small pinch steps add up. */
    private float pinchRatio;
    private int pinchZoom = -1;
    private MediaRecorder mediaRecorder;
    private File recordFile;
    private OnRecordFinishListener recordFinishListener;

    public Camera1Control(Context context) {
        this.context = context;
        this.previewView = new SurfaceView(context);
        previewView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                if (camera != null) {
                    // Allowed once after startPreview when no surface was set before it.
                    try {
                        camera.setPreviewDisplay(holder);
                    } catch (IOException e) {
                        Log.e(TAG, "setPreviewDisplay failed", e);
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
            }
        });
    }

    /** The first camera facing the given way, or -1. */
    private static int findCamera(boolean back) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) == back) return i;
        }
        return -1;
    }

    private int resolveCameraId() {
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            int found = findCamera(isBack);
            cameraId = found >= 0 ? found : 0;
        }
        return cameraId;
    }

    private Camera.CameraInfo cameraInfo() {
        if (camera != null && openInfo != null) return openInfo;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(resolveCameraId(), info);
        if (camera != null) openInfo = info;
        return info;
    }

    /**
     * Without the CAMERA permission the permission callback is told and nothing opens; once the
     * permission is held, refreshPermission starts the camera.
     */
    @Override
    public void start() {
        if (camera != null) return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (permissionCallback != null) permissionCallback.onRequestPermission();
            return;
        }
        try {
            camera = Camera.open(resolveCameraId());
            Camera.Parameters params = camera.getParameters();
            previewSize = chooseSize(params.getSupportedPreviewSizes(), customOptSize);
            if (previewSize != null) params.setPreviewSize(previewSize.width, previewSize.height);
            Camera.Size picSize = chooseSize(params.getSupportedPictureSizes(), customPicSize);
            if (picSize != null) params.setPictureSize(picSize.width, picSize.height);
            params.setPictureFormat(ImageFormat.JPEG);
            params.setRotation(pictureRotation());
            applyFlash(params);
            camera.setParameters(params);
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewCallback((data, cam) -> {
                if (detectCallback != null && !abortingScan.get()) {
                    // As in CameraXControl, the second argument is the frame's rotation in degrees.
                    detectCallback.onDetect(data, pictureRotation());
                }
            });
            if (surfaceReady) camera.setPreviewDisplay(previewView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Failed to open camera " + cameraId, e);
            releaseCamera();
        }
    }

    /**
     * The custom size when the camera offers it; otherwise the largest size whose ratio is nearest
     * to the scale ratio (camera sizes are landscape, so 9:16 looks for 16:9).
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes, Size custom) {
        if (sizes == null || sizes.isEmpty()) return null;
        float wanted = (float) Math.max(scaleWidth, scaleHeight) / Math.max(1, Math.min(scaleWidth, scaleHeight));
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            if (custom != null && s.width == custom.getWidth() && s.height == custom.getHeight()) return s;
            if (best == null) {
                best = s;
                continue;
            }
            float diff = Math.abs((float) s.width / s.height - wanted);
            float bestDiff = Math.abs((float) best.width / best.height - wanted);
            if (diff < bestDiff - 0.01f
                    || (Math.abs(diff - bestDiff) <= 0.01f && s.width * s.height > best.width * best.height)) {
                best = s;
            }
        }
        return best;
    }

    /**
     * Preview rotation: the custom rotation when set, else the one for the screen rotation, as the
     * Camera.setDisplayOrientation doc gives it.
     */
    private int displayOrientation() {
        if (customRotation >= 0) return customRotation;
        Camera.CameraInfo info = cameraInfo();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + screenRotation) % 360) % 360;
        }
        return (info.orientation - screenRotation + 360) % 360;
    }

    /** Rotation of pictures and frames for the screen rotation, as Parameters.setRotation gives it. */
    private int pictureRotation() {
        if (customRotation >= 0) return customRotation;
        Camera.CameraInfo info = cameraInfo();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - screenRotation + 360) % 360;
        }
        return (info.orientation + screenRotation) % 360;
    }

    private void releaseCamera() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        openInfo = null;
        takingPicture.set(false);
    }

    @Override
    public void stop() {
        releaseCamera();
    }

    @Override
    public void pause() {
        releaseCamera();
    }

    @Override
    public void resume() {
        start();
    }

    @Override
    public void initCamera() {
        releaseCamera();
        start();
    }

    @Override
    public void reSetPreviewSize() {
        if (camera == null) return;
        releaseCamera();
        start();
    }

    @Override
    public void openCamera(int id) {
        releaseCamera();
        setCustomCameraId(id);
        start();
    }

    @Override
    public void refreshPermission() {
        start();
    }

    @Override
    public boolean isOpened() {
        return camera != null;
    }

    @Override
    public View getDisplayView() {
        return previewView;
    }

    @Override
    public Rect getPreviewFrame() {
        return new Rect(previewView.getLeft(), previewView.getTop(), previewView.getRight(), previewView.getBottom());
    }

    @Override
    public int getPreviewWidth() {
        return previewSize != null ? previewSize.width : 0;
    }

    @Override
    public int getPreviewHeight() {
        return previewSize != null ? previewSize.height : 0;
    }

    /**
     * One capture at a time; the preview stops while the camera takes the picture and starts again
     * before the callback gets the JPEG bytes.
     */
    @Override
    public void takePicture(OnTakePictureCallback callback) {
        if (camera == null || !takingPicture.compareAndSet(false, true)) return;
        try {
            camera.takePicture(null, null, (data, cam) -> {
                takingPicture.set(false);
                if (camera != null) camera.startPreview();
                callback.onPictureTaken(data);
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "takePicture failed", e);
            takingPicture.set(false);
        }
    }

    @Override
    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        applyFlash(params);
        camera.setParameters(params);
    }

    /** Sets the mode when the camera offers it; values other than 0, 1 and 2 change nothing. */
    private void applyFlash(Camera.Parameters params) {
        String mode;
        switch (flashMode) {
            case FLASH_MODE_OFF: mode = Camera.Parameters.FLASH_MODE_OFF; break;
            case FLASH_MODE_TORCH: mode = Camera.Parameters.FLASH_MODE_TORCH; break;
            case FLASH_MODE_AUTO: mode = Camera.Parameters.FLASH_MODE_AUTO; break;
            default: return;
        }
        List<String> supported = params.getSupportedFlashModes();
        if (supported != null && supported.contains(mode)) params.setFlashMode(mode);
    }

    @Override
    public int getFlashMode() {
        return flashMode;
    }

    private final Camera.AutoFocusCallback focusCallback = (success, cam) -> { };

    /** Focuses with the auto focus mode when the camera offers it. */
    private void focus(Camera.Parameters params) {
        List<String> modes = params.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(params);
        try {
            camera.autoFocus(focusCallback);
        } catch (RuntimeException e) {
            Log.e(TAG, "autoFocus failed", e);
        }
    }

    @Override
    public void autoFocus() {
        if (camera == null) return;
        focus(camera.getParameters());
    }

    @Override
    public void cancelAutoFocus() {
        if (camera != null) camera.cancelAutoFocus();
    }

    @Override
    public void satrtAutoFocus() {
        autoFocus();
    }

    @Override
    public boolean isManualFocusSupported() {
        return camera != null && camera.getParameters().getMaxNumFocusAreas() > 0;
    }

    /**
     * x and y are fractions of the view. The point is turned back through the preview's rotation
     * and mirroring into the camera's -1000..1000 space, and a 200-wide area around it is focused
     * and, where the camera can, metered.
     */
    @Override
    public void setManualFocus(float x, float y) {
        if (!isManualFocusSupported()) return;
        Matrix matrix = new Matrix();
        matrix.setScale(isCameraFront() ? -1 : 1, 1);
        matrix.postRotate(displayOrientation());
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x * 2000 - 1000, y * 2000 - 1000};
        inverse.mapPoints(point);
        int cx = Math.max(-900, Math.min(900, Math.round(point[0])));
        int cy = Math.max(-900, Math.min(900, Math.round(point[1])));
        List<Camera.Area> areas = Collections.singletonList(
                new Camera.Area(new Rect(cx - 100, cy - 100, cx + 100, cy + 100), 1000));
        Camera.Parameters params = camera.getParameters();
        params.setFocusAreas(areas);
        if (params.getMaxNumMeteringAreas() > 0) params.setMeteringAreas(areas);
        camera.cancelAutoFocus();
        focus(params);
    }

    @Override
    public boolean isZoomSupported() {
        return camera != null && camera.getParameters().isZoomSupported();
    }

    /**
     * Multiplies the current zoom ratio by the factor, clamped to the camera's ratios, and picks
     * the highest zoom step at or below it.
     */
    @Override
    public void applyZoomScale(float scaleFactor) {
        if (!isZoomSupported()) return;
        Camera.Parameters params = camera.getParameters();
        List<Integer> ratios = params.getZoomRatios();
        int max = params.getMaxZoom();
        if (ratios == null || ratios.size() <= max) return;
        if (pinchZoom != params.getZoom()) pinchRatio = ratios.get(params.getZoom());
        pinchRatio = Math.max(ratios.get(0), Math.min(pinchRatio * scaleFactor, ratios.get(max)));
        int zoom = 0;
        while (zoom < max && ratios.get(zoom + 1) <= pinchRatio) zoom++;
        pinchZoom = zoom;
        params.setZoom(zoom);
        camera.setParameters(params);
    }

    /** The highest zoom ratio in tenths, as CameraXControl gives it (2.5x is 25); 0 without zoom. */
    @Override
    public int getMaxZoom() {
        if (!isZoomSupported()) return 0;
        Camera.Parameters params = camera.getParameters();
        List<Integer> ratios = params.getZoomRatios();
        return ratios != null && ratios.size() > params.getMaxZoom() ? ratios.get(params.getMaxZoom()) / 10 : 10;
    }

    private void setZoomStep(float fraction) {
        if (!isZoomSupported()) return;
        Camera.Parameters params = camera.getParameters();
        params.setZoom(Math.round(Math.max(0f, Math.min(fraction, 1f)) * params.getMaxZoom()));
        camera.setParameters(params);
    }

    /** 0..100 over the zoom range, as CameraXControl maps it. */
    @Override
    public void setZoom(int zoom) {
        setZoomStep(zoom / 100f);
    }

    @Override
    public void setLinearZoom(float linearZoom) {
        setZoomStep(linearZoom);
    }

    /** An index outside the camera's range changes nothing, as with CameraX. */
    @Override
    public void setExposureCompensation(int index) {
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        if (index < params.getMinExposureCompensation() || index > params.getMaxExposureCompensation()) return;
        params.setExposureCompensation(index);
        camera.setParameters(params);
    }

    @Override
    public JSONObject getExposureCompensationVal() {
        JSONObject result = new JSONObject();
        Camera.Parameters params = camera != null ? camera.getParameters() : null;
        result.put("min", params != null ? params.getMinExposureCompensation() : 0);
        result.put("max", params != null ? params.getMaxExposureCompensation() : 0);
        return result;
    }

    /**
     * The parameters of the open camera; otherwise those of the camera with this index (the first
     * one when the index is out of range), opened for the moment. Null when none can be opened.
     */
    private Camera.Parameters readParameters(int id) {
        if (camera != null) return camera.getParameters();
        try {
            Camera other = Camera.open(id >= 0 && id < Camera.getNumberOfCameras() ? id : 0);
            Camera.Parameters params = other.getParameters();
            other.release();
            return params;
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to read camera parameters", e);
            return null;
        }
    }

    private static List<Size> toSizes(List<Camera.Size> sizes) {
        List<Size> list = new ArrayList<>();
        if (sizes != null) {
            for (Camera.Size s : sizes) list.add(new Size(s.width, s.height));
        }
        return list;
    }

    @Override
    public List<Size> getCustomPicSizes(int cameraId) {
        Camera.Parameters params = readParameters(cameraId);
        return toSizes(params != null ? params.getSupportedPictureSizes() : null);
    }

    /** Falls back to the preview sizes where the camera lists no separate video sizes. */
    @Override
    public List<Size> getCustomVideoSizes(int cameraId) {
        Camera.Parameters params = readParameters(cameraId);
        if (params == null) return new ArrayList<>();
        List<Camera.Size> sizes = params.getSupportedVideoSizes();
        return toSizes(sizes != null ? sizes : params.getSupportedPreviewSizes());
    }

    @Override
    public List<Size> getCustomOptSizes(int cameraId) {
        Camera.Parameters params = readParameters(cameraId);
        return toSizes(params != null ? params.getSupportedPreviewSizes() : null);
    }

    @Override
    public void setCustomPicSize(Size picSize) {
        this.customPicSize = picSize;
    }

    @Override
    public void setCustomVideoSize(Size videoSize) {
        this.customVideoSize = videoSize;
    }

    @Override
    public void setCustomOptSize(Size optSize) {
        this.customOptSize = optSize;
    }

    /** Degrees for the preview, the pictures and the frames instead of those of the screen. */
    @Override
    public void setCustomRotation(int rotation) {
        this.customRotation = rotation;
    }

    @Override
    public void setCustomCameraId(int id) {
        this.cameraId = id;
        this.isBack = !isCameraFront();
    }

    @Override
    public void setCustomBitRate(int customBitRate) {
        this.customBitRate = customBitRate;
    }

    @Override
    public boolean hasProfile(int profile) {
        return CamcorderProfile.hasProfile(resolveCameraId(), profile);
    }

    @Override
    public void setDisplayOrientation(int rotation) {
        this.screenRotation = rotation;
        if (camera == null) return;
        camera.setDisplayOrientation(displayOrientation());
        Camera.Parameters params = camera.getParameters();
        params.setRotation(pictureRotation());
        camera.setParameters(params);
    }

    @Override
    public boolean isCameraFront() {
        if (Camera.getNumberOfCameras() == 0) return !isBack;
        return cameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public int getCameraId() {
        return resolveCameraId();
    }

    /** Picks the first camera facing that way; it opens at the next start. */
    @Override
    public void setIsBack(Boolean isBack) {
        this.isBack = isBack;
        this.cameraId = findCamera(isBack);
    }

    @Override
    public void switchCamera() {
        setIsBack(isCameraFront());
        if (camera != null) initCamera();
    }

    @Override
    public void switchCamera(int id) {
        setCustomCameraId(id);
        if (camera != null) initCamera();
    }

    @Override
    public void setScaleWidth(int scaleWidth) {
        this.scaleWidth = scaleWidth;
    }

    @Override
    public void setScaleHeight(int scaleHeight) {
        this.scaleHeight = scaleHeight;
    }

    @Override
    public void setDetectCallback(OnDetectPictureCallback listener) {
        this.detectCallback = listener;
    }

    @Override
    public AtomicBoolean getAbortingScan() {
        return abortingScan;
    }

    @Override
    public void setPermissionCallback(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    /**
     * Records from the open camera into file, with the camcorder profile of that quality (high
     * where the camera has none); sound only when RECORD_AUDIO is held. A frame rate above 0, the
     * custom video size and the custom bit rate replace the profile's.
     */
    @Override
    public boolean startRecord(int quality, int frameRate, File file, OnRecordFinishListener listener) {
        if (camera == null || mediaRecorder != null) return false;
        boolean hasAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        CamcorderProfile profile = CamcorderProfile.get(resolveCameraId(),
                hasProfile(quality) ? quality : CamcorderProfile.QUALITY_HIGH);
        MediaRecorder recorder = new MediaRecorder();
        try {
            camera.unlock();
            recorder.setCamera(camera);
            if (hasAudio) recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(profile.fileFormat);
            recorder.setVideoFrameRate(frameRate > 0 ? frameRate : profile.videoFrameRate);
            recorder.setVideoSize(customVideoSize != null ? customVideoSize.getWidth() : profile.videoFrameWidth,
                    customVideoSize != null ? customVideoSize.getHeight() : profile.videoFrameHeight);
            recorder.setVideoEncodingBitRate(customBitRate > 0 ? customBitRate : profile.videoBitRate);
            recorder.setVideoEncoder(profile.videoCodec);
            if (hasAudio) {
                recorder.setAudioEncodingBitRate(profile.audioBitRate);
                recorder.setAudioChannels(profile.audioChannels);
                recorder.setAudioSamplingRate(profile.audioSampleRate);
                recorder.setAudioEncoder(profile.audioCodec);
            }
            recorder.setOrientationHint(pictureRotation());
            recorder.setOutputFile(file.getAbsolutePath());
            if (surfaceReady) recorder.setPreviewDisplay(previewView.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "startRecord failed", e);
            recorder.release();
            camera.lock();
            return false;
        }
        mediaRecorder = recorder;
        recordFile = file;
        recordFinishListener = listener;
        return true;
    }

    /**
     * Stops the recording and hands the file's path and its first frame to the finish listener;
     * the path is null when the recorder held no valid recording to stop.
     */
    @Override
    public void stopRecord() {
        if (mediaRecorder == null) return;
        boolean stopped = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopRecord failed", e);
            stopped = false;
        }
        mediaRecorder.release();
        mediaRecorder = null;
        if (camera != null) camera.lock();
        if (recordFinishListener != null) {
            recordFinishListener.onRecordFinish(stopped ? recordFile.getAbsolutePath() : null,
                    CameraXControl.extractCoverImage(recordFile));
        }
    }
}
