/*
 * Drives a camera through CameraX behind the ICameraControl interface. start fetches the process
 * camera provider asynchronously on the main thread, then bindUseCases rebuilds preview, still
 * capture, frame analysis and video recording and binds them to a lifecycle owner. Facing, aspect
 * ratio, custom sizes and bit rate are kept in fields and read only by bindUseCases, which runs
 * from start, switchCamera, reSetPreviewSize and initCamera. Analysis frames are converted to NV21
 * on one background thread and passed with their rotation to the detect callback. camera,
 * cameraControl and cameraInfo stay null while nothing is bound, and most control methods return
 * early in that state.
 */
package com.zalletec.free;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Size;
import android.view.View;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CameraX-based implementation of ICameraControl.
 */
public class CameraXControl implements ICameraControl {

    private static final String TAG = "CameraXControl";

    private final Context context;
    private final PreviewView previewView;
    /**
     * One thread runs the analyzer, so frames reach processImageProxy one after another and off
     * the main thread.
     */
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();

    /**
     * Null until the listener in start receives the provider; the rebinding methods check it
     * before calling bindUseCases.
     */
    private ProcessCameraProvider cameraProvider;
    /**
     * Set by a successful bind and cleared by stop or a failed bind; isOpened reports whether
     * camera is non-null.
     */
    private Camera camera;
    private CameraControl cameraControl;
    private CameraInfo cameraInfo;
    private Preview preview;
    private ImageCapture imageCapture;
    private ImageAnalysis imageAnalysis;
    private VideoCapture<Recorder> videoCapture;
    private Recording activeRecording;

    /**
     * bindUseCases reads this to pick the default back or front camera; getCameraId derives 0 or 1
     * from it.
     */
    private boolean isBack = true;
    private int flashMode = FLASH_MODE_OFF;
    /**
     * Width and height of a portrait ratio, mapped to a CameraX ratio by getAspectRatio; the 9 and
     * 16 defaults give 16:9.
     */
    private int scaleWidth = 9;
    private int scaleHeight = 16;
    /**
     * -1 means no rotation was set, and applyPreviewRotation does nothing while the value is
     * negative.
     */
    private int customRotation = -1;
    private int cameraId = 0;
    /**
     * Values of zero or less leave the Recorder at its default encoding bit rate.
     */
    private int customBitRate = -1;
    private Size customVideoSize;
    private Size customOptSize;
    private Size customPicSize;
    private OnDetectPictureCallback detectCallback;
    private PermissionCallback permissionCallback;
    /**
     * Set while a still capture is in flight so that a second takePicture returns at once; the
     * capture callbacks clear it.
     */
    private AtomicBoolean takingPicture = new AtomicBoolean(false);
    /**
     * The same instance is handed out by getAbortingScan; while it is true, processImageProxy
     * drops every frame.
     */
    private AtomicBoolean abortingScan = new AtomicBoolean(false);
    private Rect previewFrame = new Rect();
    /**
     * Set by startRecord and cleared only when the recording's Finalize event arrives.
     */
    private boolean isRecording = false;
    private OnRecordFinishListener recordFinishListener;
    private File recordFile;
    /**
     * Written on the analysis thread and read from other threads through
     * getPreviewWidth/getPreviewHeight, hence volatile; 1920x1080 is reported until the first
     * frame arrives.
     */
    private volatile int currentPreviewWidth = 1920;
    private volatile int currentPreviewHeight = 1080;

    /**
     * Creates its own PreviewView, which getDisplayView hands out for the caller to place in a
     * layout.
     */
    public CameraXControl(Context context) {
        this.context = context;
        this.previewView = new PreviewView(context);
        // COMPATIBLE mode backs the preview with a TextureView, which ordinary view transforms
        // such as the setRotation in applyPreviewRotation act on.
        this.previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    }

    @Override
    public void start() {
        // getInstance returns a future; the listener runs on the main thread once the provider is
        // ready, so binding happens later and not inside this call.
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
        future.addListener(() -> {
            try {
                // Each call stores the provider again and rebinds with the current settings;
                // resume, openCamera and refreshPermission all go through here.
                cameraProvider = future.get();
                bindUseCases();
            } catch (Exception e) {
                // On failure only a log is written; cameraProvider keeps its earlier value and
                // nothing is bound.
                Log.e(TAG, "Failed to get camera provider", e);
            }
        }, ContextCompat.getMainExecutor(context));
    }

    private void bindUseCases() {
        if (cameraProvider == null) return;
        // Unbinding first releases the previous camera, so rebinding with another selector or
        // other sizes does not clash with the old use cases.
        cameraProvider.unbindAll();

        CameraSelector selector = isBack
                ? CameraSelector.DEFAULT_BACK_CAMERA
                : CameraSelector.DEFAULT_FRONT_CAMERA;

        // Derived from scaleWidth/scaleHeight; used whenever no custom size overrides it.
        int aspectRatio = getAspectRatio();

        Preview.Builder previewBuilder = new Preview.Builder();
        // CameraX does not accept both a target resolution and a target aspect ratio on one
        // builder, so exactly one of the two is set here and for image capture.
        if (customOptSize != null) {
            previewBuilder.setTargetResolution(customOptSize);
        } else {
            previewBuilder.setTargetAspectRatio(aspectRatio);
        }
        preview = previewBuilder.build();
        // Routes the preview frames into the PreviewView returned by getDisplayView.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        ImageCapture.Builder captureBuilder = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY);
        if (customPicSize != null) {
            captureBuilder.setTargetResolution(customPicSize);
        } else {
            captureBuilder.setTargetAspectRatio(aspectRatio);
        }
        imageCapture = captureBuilder.build();

        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy, so a slow
        // detect callback does not build up a queue; YUV_420_888 gives the three planes that
        // yuv420ToNv21 reads.
        ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888);
        // Analysis always follows the aspect ratio; customOptSize does not affect it.
        analysisBuilder.setTargetAspectRatio(aspectRatio);
        imageAnalysis = analysisBuilder.build();
        imageAnalysis.setAnalyzer(analysisExecutor, this::processImageProxy);

        // HIGHEST asks the Recorder for the best quality the camera supports.
        Recorder.Builder recorderBuilder = new Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.HIGHEST));
        if (customBitRate > 0) recorderBuilder.setTargetVideoEncodingBitRate(customBitRate);
        Recorder recorder = recorderBuilder.build();
        videoCapture = VideoCapture.withOutput(recorder);
        // The new use cases take the custom rotation too.
        applyPreviewRotation();

        // If the device cannot run all four use cases together, the second attempt binds without
        // video. If that also fails, no camera is left bound.
        try {
            // The lifecycle owner decides when CameraX opens and closes the camera.
            LifecycleOwner lifecycleOwner = getLifecycleOwner();
            camera = cameraProvider.bindToLifecycle(
                    lifecycleOwner, selector,
                    preview, imageCapture, imageAnalysis, videoCapture);
            cameraControl = camera.getCameraControl();
            cameraInfo = camera.getCameraInfo();
            // updateFlash returns early while cameraControl is null, so it runs only after
            // binding, pushing the stored flashMode to the new camera and ImageCapture.
            updateFlash();
        } catch (Exception e) {
            Log.w(TAG, "Failed to bind all use cases, trying without video", e);
            try {
                LifecycleOwner lifecycleOwner = getLifecycleOwner();
                camera = cameraProvider.bindToLifecycle(
                        lifecycleOwner, selector,
                        preview, imageCapture, imageAnalysis);
                cameraControl = camera.getCameraControl();
                cameraInfo = camera.getCameraInfo();
                updateFlash();
            } catch (Exception e2) {
                Log.e(TAG, "Failed to bind use cases", e2);
                // unbindAll above has already closed the old camera.
                camera = null;
                cameraControl = null;
                cameraInfo = null;
            }
        }
    }

    /**
     * An activity or other lifecycle-owning context ties the camera to that owner's lifecycle; any
     * other context falls back to the whole process's lifecycle.
     */
    private LifecycleOwner getLifecycleOwner() {
        if (context instanceof LifecycleOwner) {
            return (LifecycleOwner) context;
        }
        return ProcessLifecycleOwner.get();
    }

    /**
     * Only 9x16 and 3x4 are recognised: 3 and 4 give RATIO_4_3, while any other pair, such as 1
     * and 1, falls back to RATIO_16_9.
     */
    private int getAspectRatio() {
        if (scaleWidth == 9 && scaleHeight == 16) {
            return AspectRatio.RATIO_16_9;
        } else if (scaleWidth == 3 && scaleHeight == 4) {
            return AspectRatio.RATIO_4_3;
        }
        return AspectRatio.RATIO_16_9;
    }

    private void processImageProxy(ImageProxy imageProxy) {
        // Every path closes the proxy, which CameraX requires before it delivers the next frame;
        // without a close, analysis would stall.
        if (detectCallback == null || abortingScan.get()) {
            imageProxy.close();
            return;
        }
        try {
            android.media.Image image = imageProxy.getImage();
            if (image == null) {
                imageProxy.close();
                return;
            }
            // Records the frame size before conversion so getPreviewWidth/getPreviewHeight report
            // the unrotated buffer size.
            currentPreviewWidth = image.getWidth();
            currentPreviewHeight = image.getHeight();
            byte[] nv21 = yuv420ToNv21(image);
            // The NV21 data stays in sensor orientation; the callback receives the degrees needed
            // to rotate it upright.
            int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
            // Runs on analysisExecutor, not the main thread, and a thrown exception is only
            // logged.
            detectCallback.onDetect(nv21, rotationDegrees);
        } catch (Exception e) {
            Log.e(TAG, "processImageProxy error", e);
        } finally {
            imageProxy.close();
        }
    }

    /**
     * Builds an NV21 array: the full Y plane row by row, then V and U bytes interleaved at quarter
     * resolution. For 640x480, ySize is 307200 and the array holds 460800 bytes, of which 153600
     * are chroma.
     */
    private byte[] yuv420ToNv21(android.media.Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        android.media.Image.Plane yPlane = image.getPlanes()[0];
        android.media.Image.Plane uPlane = image.getPlanes()[1];
        android.media.Image.Plane vPlane = image.getPlanes()[2];

        java.nio.ByteBuffer yBuffer = yPlane.getBuffer();
        java.nio.ByteBuffer uBuffer = uPlane.getBuffer();
        java.nio.ByteBuffer vBuffer = vPlane.getBuffer();

        int ySize = width * height;
        byte[] nv21 = new byte[ySize * 3 / 2];

        // Rows padded beyond the width are copied one at a time, leaving the padding out.
        int yRowStride = yPlane.getRowStride();
        for (int row = 0; row < height; row++) {
            ((Buffer) yBuffer).position(row * yRowStride);
            yBuffer.get(nv21, row * width, width);
        }

        int uvRowStride = uPlane.getRowStride();
        // The U index below also uses the V plane's pixel stride, so both chroma planes are read
        // with the same step.
        int vPixelStride = vPlane.getPixelStride();
        int vRowStride = vPlane.getRowStride();

        // With pixel stride 2 and unpadded rows, the V plane's buffer already holds V,U,V,U... so
        // one bulk copy from its start gives NV21 order. The cast to Buffer binds position(int) to
        // Buffer, which exists on every runtime. The min() keeps get() from throwing
        // BufferUnderflowException when the buffer ends short of ySize/2; any bytes not copied
        // stay 0.
        if (vPixelStride == 2 && vRowStride == width) {
            // Interleaved UV
            ((Buffer) vBuffer).position(0);
            // NV21: V first then U
            vBuffer.get(nv21, ySize, Math.min(vBuffer.remaining(), ySize / 2));
        } else {
            // Planar or padded chroma: each sample is addressed by row stride and pixel stride, and
            // pairs are written V first, then U. For example, row 2, col 3 with row stride 960 and pixel
            // stride 1 reads index 1923.
            int pos = ySize;
            // Half the rows and columns: for 640x480 that is 240 x 320 pairs, 153600 bytes, which
            // fills the array exactly. Odd sizes round down, leaving trailing bytes at 0.
            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < width / 2; col++) {
                    int vIdx = row * vRowStride + col * vPixelStride;
                    int uIdx = row * uvRowStride + col * vPixelStride;
                    // Absolute get(index) ignores the buffer's position, so the earlier position
                    // calls do not affect these reads.
                    nv21[pos++] = vBuffer.get(vIdx);
                    nv21[pos++] = uBuffer.get(uIdx);
                }
            }
        }
        return nv21;
    }

    @Override
    public void stop() {
        // Unbinding releases the camera; the provider is kept, so initCamera or reSetPreviewSize
        // can rebind without another start.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        // With these nulled, the control methods return early and isOpened reports false.
        camera = null;
        cameraControl = null;
        cameraInfo = null;
    }

    @Override
    public void pause() {
        // Pause releases the camera the same way stop does.
        stop();
    }

    @Override
    public void resume() {
        // Resume goes through start, so the camera is bound again only after the provider future
        // completes.
        start();
    }

    @Override
    public View getDisplayView() {
        return previewView;
    }

    @Override
    public Rect getPreviewFrame() {
        // The same Rect instance is returned on every call.
        return previewFrame;
    }

    @Override
    public void takePicture(OnTakePictureCallback callback) {
        // Returns silently while unbound or while a previous capture is still in flight; the
        // caller's callback is then never invoked.
        if (imageCapture == null || takingPicture.get()) return;
        takingPicture.set(true);
        // Results and errors are delivered on the main thread.
        imageCapture.takePicture(
                ContextCompat.getMainExecutor(context),
                new ImageCapture.OnImageCapturedCallback() {
                    @Override
                    public void onCaptureSuccess(ImageProxy imageProxy) {
                        try {
                            android.media.Image image = imageProxy.getImage();
                            if (image != null) {
                                // An in-memory capture delivers a JPEG image, whose single plane
                                // holds the complete encoded bytes.
                                java.nio.ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                                byte[] data = new byte[buffer.remaining()];
                                buffer.get(data);
                                callback.onPictureTaken(data);
                            }
                        } finally {
                            imageProxy.close();
                            // Clearing the flag in finally lets the next capture run even if
                            // onPictureTaken throws.
                            takingPicture.set(false);
                        }
                    }

                    @Override
                    public void onError(ImageCaptureException exception) {
                        Log.e(TAG, "takePicture failed", exception);
                        // On error the caller's callback is not invoked; only the in-flight flag
                        // is cleared.
                        takingPicture.set(false);
                    }
                });
    }

    @Override
    public void setFlashMode(int flashMode) {
        // Stored first, so the mode is applied at the next bind if no camera is bound now.
        this.flashMode = flashMode;
        updateFlash();
    }

    /**
     * Torch mode keeps the torch on continuously and also fires the flash at capture. Values other
     * than the three flash modes leave the current state untouched.
     */
    private void updateFlash() {
        // While unbound this does nothing; bindUseCases calls it again once cameraControl is set.
        if (cameraControl == null) return;
        switch (flashMode) {
            case FLASH_MODE_OFF:
                cameraControl.enableTorch(false);
                if (imageCapture != null) imageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF);
                break;
            case FLASH_MODE_TORCH:
                cameraControl.enableTorch(true);
                if (imageCapture != null) imageCapture.setFlashMode(ImageCapture.FLASH_MODE_ON);
                break;
            case FLASH_MODE_AUTO:
                cameraControl.enableTorch(false);
                if (imageCapture != null) imageCapture.setFlashMode(ImageCapture.FLASH_MODE_AUTO);
                break;
        }
    }

    @Override
    public int getFlashMode() {
        return flashMode;
    }

    @Override
    public void setZoom(int zoom) {
        // zoom is a percentage of the span from 1x to the maximum ratio. With a maximum of 8, zoom
        // 50 gives 1 + 50*7/100 = 4.5; values above 100 are capped at the maximum.
        if (cameraControl == null || cameraInfo == null) return;
        float maxZoom = 1.0f;
        // Without a zoom state, maxZoom stays 1.0 and every zoom maps to a ratio of 1.
        if (cameraInfo.getZoomState().getValue() != null) {
            maxZoom = Objects.requireNonNull(cameraInfo.getZoomState().getValue()).getMaxZoomRatio();
        }
        float zoomRatio = 1.0f + (float) zoom * (maxZoom - 1.0f) / 100f;
        zoomRatio = Math.min(zoomRatio, maxZoom);
        cameraControl.setZoomRatio(zoomRatio);
    }

    @Override
    public void setLinearZoom(float zoom) {
        if (cameraControl == null) return;
        // Clamps to the 0..1 range setLinearZoom expects, so 1.4 becomes 1 and -0.2 becomes 0.
        cameraControl.setLinearZoom(Math.max(0f, Math.min(zoom, 1f)));
    }

    @Override
    public void applyZoomScale(float scaleFactor) {
        // Multiplies the current ratio by a pinch scale factor; from 2.0 with factor 1.5 it asks
        // for 3.0, clamped into the camera's min..max range.
        if (cameraControl == null || cameraInfo == null || cameraInfo.getZoomState().getValue() == null) return;
        float currentRatio = Objects.requireNonNull(cameraInfo.getZoomState().getValue()).getZoomRatio();
        float newRatio = currentRatio * scaleFactor;
        float minRatio = Objects.requireNonNull(cameraInfo.getZoomState().getValue()).getMinZoomRatio();
        float maxRatio = Objects.requireNonNull(cameraInfo.getZoomState().getValue()).getMaxZoomRatio();
        newRatio = Math.max(minRatio, Math.min(newRatio, maxRatio));
        cameraControl.setZoomRatio(newRatio);
    }

    @Override
    public int getMaxZoom() {
        if (cameraInfo == null || cameraInfo.getZoomState().getValue() == null) return 0;
        // Reports the maximum ratio times ten, truncated: 4.5x becomes 45. The result is 0 while
        // unbound.
        return (int) (Objects.requireNonNull(cameraInfo.getZoomState().getValue()).getMaxZoomRatio() * 10);
    }

    @Override
    public boolean isZoomSupported() {
        if (cameraInfo == null || cameraInfo.getZoomState().getValue() == null) return false;
        // Zoom counts as supported only when the maximum ratio is above 1.
        return Objects.requireNonNull(cameraInfo.getZoomState().getValue()).getMaxZoomRatio() > 1.0f;
    }

    @Override
    public void setExposureCompensation(int index) {
        if (cameraControl == null) return;
        // The index is in exposure steps; getExposureCompensationVal reports the allowed range.
        cameraControl.setExposureCompensationIndex(index);
    }

    @Override
    public JSONObject getExposureCompensationVal() {
        JSONObject result = new JSONObject();
        // While unbound, the range is reported as 0..0.
        if (cameraInfo == null || cameraInfo.getExposureState() == null) {
            result.put("min", 0);
            result.put("max", 0);
            return result;
        }
        result.put("min", cameraInfo.getExposureState().getExposureCompensationRange().getLower());
        result.put("max", cameraInfo.getExposureState().getExposureCompensationRange().getUpper());
        return result;
    }

    @Override
    public void autoFocus() {
        if (cameraControl == null) return;
        // Metering points are created in PreviewView coordinates, so the view's current size sets
        // the centre.
        MeteringPointFactory factory = previewView.getMeteringPointFactory();
        MeteringPoint point = factory.createPoint(
                previewView.getWidth() / 2f, previewView.getHeight() / 2f);
        // Autofocus only, without exposure metering; CameraX cancels the action after 3 seconds.
        FocusMeteringAction action = new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                .setAutoCancelDuration(3, TimeUnit.SECONDS)
                .build();
        cameraControl.startFocusAndMetering(action);
    }

    @Override
    public void cancelAutoFocus() {
        // CameraX handles this via startFocusAndMetering timeout
    }

    @Override
    public void satrtAutoFocus() {
        // Same behaviour as autoFocus.
        autoFocus();
    }

    @Override
    public boolean isManualFocusSupported() {
        // Always true, without checking the camera.
        return true;
    }

    @Override
    public void setManualFocus(float x, float y) {
        if (cameraControl == null) return;
        MeteringPointFactory factory = previewView.getMeteringPointFactory();
        // x and y are fractions of the view: 0.25, 0.5 on a 1080x1920 view gives the point 270,
        // 960.
        MeteringPoint point = factory.createPoint(x * previewView.getWidth(), y * previewView.getHeight());
        // Focus and exposure both meter at the point; CameraX cancels after 5 seconds.
        FocusMeteringAction action = new FocusMeteringAction.Builder(
                point, FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE)
                .setAutoCancelDuration(5, TimeUnit.SECONDS)
                .build();
        cameraControl.startFocusAndMetering(action);
    }

    @Override
    public void switchCamera() {
        // Flips the facing and rebinds immediately when the provider is ready; otherwise the new
        // facing applies at the next bind.
        isBack = !isBack;
        if (cameraProvider != null) {
            bindUseCases();
        }
    }

    @Override
    public void switchCamera(int id) {
        this.cameraId = id;
        // 0 selects the back camera and every other id selects the front one.
        isBack = (id == 0);
        if (cameraProvider != null) {
            bindUseCases();
        }
    }

    @Override
    public boolean hasProfile(int id) {
        // Always true for any id.
        return true;
    }

    @Override
    public void setIsBack(Boolean isBack) {
        // Only stores the facing; it takes effect at the next bind.
        this.isBack = isBack;
    }

    @Override
    public boolean isCameraFront() {
        return !isBack;
    }

    @Override
    public int getCameraId() {
        // Derived from isBack rather than from the stored cameraId.
        return isBack ? 0 : 1;
    }

    @Override
    public boolean isOpened() {
        return camera != null;
    }

    @Override
    public void setScaleWidth(int w) {
        // Read by getAspectRatio at the next bind.
        this.scaleWidth = w;
    }

    @Override
    public void setScaleHeight(int h) {
        this.scaleHeight = h;
    }

    @Override
    public void setCustomRotation(int rotation) {
        // Applied at once to the view and to any existing use cases; bindUseCases applies it again
        // to newly built ones.
        this.customRotation = rotation;
        applyPreviewRotation();
    }

    private void applyPreviewRotation() {
        if (previewView == null || customRotation < 0) return;
        // Rotates the view itself by the raw degrees. The use cases get the nearest Surface
        // constant, and any value other than 90, 180 or 270, such as 45, maps to ROTATION_0 for
        // them.
        previewView.setRotation(customRotation);
        int rotationSurface;
        switch (customRotation) {
            case 90: rotationSurface = android.view.Surface.ROTATION_90; break;
            case 180: rotationSurface = android.view.Surface.ROTATION_180; break;
            case 270: rotationSurface = android.view.Surface.ROTATION_270; break;
            default: rotationSurface = android.view.Surface.ROTATION_0; break;
        }
        // Target rotation sets the orientation recorded for captured images, analysis frames and
        // video.
        if (imageCapture != null) imageCapture.setTargetRotation(rotationSurface);
        if (imageAnalysis != null) imageAnalysis.setTargetRotation(rotationSurface);
        if (videoCapture != null) videoCapture.setTargetRotation(rotationSurface);
    }

    @Override
    public void setCustomCameraId(int id) {
        this.cameraId = id;
        // Stores the id and facing without rebinding.
        this.isBack = (id == 0);
    }

    @Override
    public void setCustomOptSize(Size size) {
        // Applied as the preview target resolution at the next bind.
        this.customOptSize = size;
    }

    @Override
    public void setCustomPicSize(Size size) {
        // Applied as the still-capture target resolution at the next bind.
        this.customPicSize = size;
    }

    @Override
    public void setCustomVideoSize(Size size) {
        this.customVideoSize = size;
    }

    @Override
    public void setCustomBitRate(int bitRate) {
        // Used at the next bind only when greater than zero.
        this.customBitRate = bitRate;
    }

    @Override
    public void reSetPreviewSize() {
        // Rebinds so that changed sizes or ratio take effect; before start has delivered a
        // provider it does nothing.
        if (cameraProvider != null) {
            bindUseCases();
        }
    }

    @Override
    public void initCamera() {
        // Rebinds directly once a provider exists; otherwise start fetches one first.
        if (cameraProvider != null) {
            bindUseCases();
        } else {
            start();
        }
    }

    @Override
    public void openCamera(int id) {
        // Sets the facing before start so the first bind uses it.
        this.cameraId = id;
        this.isBack = (id == 0);
        start();
    }

    @Override
    public void refreshPermission() {
        // Runs start again, which rebinds with the current settings.
        start();
    }

    @Override
    public void setDetectCallback(OnDetectPictureCallback callback) {
        // Setting null makes processImageProxy close frames without converting them.
        this.detectCallback = callback;
    }

    @Override
    public void setPermissionCallback(PermissionCallback callback) {
        this.permissionCallback = callback;
    }

    @Override
    public AtomicBoolean getAbortingScan() {
        return abortingScan;
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        // The degrees argument is ignored; only the stored customRotation is applied again.
        applyPreviewRotation();
    }

    @Override
    public int getPreviewWidth() {
        return currentPreviewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return currentPreviewHeight;
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean startRecord(int quality, int frameRate, File file, OnRecordFinishListener finishListener) {
        // Only one recording at a time.
        if (isRecording || videoCapture == null) return false;
        // The listener and file are kept in fields that the Finalize handler reads later.
        this.recordFinishListener = finishListener;
        this.recordFile = file;
        isRecording = true;

        FileOutputOptions outputOptions = new FileOutputOptions.Builder(file).build();
        // Audio is recorded only when RECORD_AUDIO is granted; otherwise the file has video only.
        boolean hasAudio = (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED);
        PendingRecording pending = videoCapture.getOutput()
                .prepareRecording(context, outputOptions);
        if (hasAudio) {
            pending = pending.withAudioEnabled();
        }
        // Recording events arrive on the main thread.
        activeRecording = pending.start(
                ContextCompat.getMainExecutor(context),
                recordEvent -> {
                    // Finalize arrives once per recording, whether it succeeded or failed; a failed
                    // one hands the listener no path. isRecording is cleared here, so startRecord
                    // keeps returning false until then.
                    if (recordEvent instanceof VideoRecordEvent.Finalize) {
                        VideoRecordEvent.Finalize finalize = (VideoRecordEvent.Finalize) recordEvent;
                        isRecording = false;
                        // The cover frame is read on the main thread and is null when the file is
                        // missing or cannot be read.
                        Bitmap cover = extractCoverImage(recordFile);
                        if (recordFinishListener != null) {
                            recordFinishListener.onRecordFinish(
                                    finalize.hasError() ? null : recordFile.getAbsolutePath(), cover);
                        }
                    }
                });
        return true;
    }

    @Override
    public void stopRecord() {
        // stop() finalizes asynchronously; isRecording clears only when the Finalize event
        // arrives, so startRecord may still return false right after this call.
        if (activeRecording != null) {
            activeRecording.stop();
            activeRecording = null;
        }
    }

    /**
     * Returns the sync frame closest to the start of the video, or null for a null, missing or
     * unreadable file; the retriever is released on both paths.
     */
    static Bitmap extractCoverImage(File videoFile) {
        if (videoFile == null || !videoFile.exists()) return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoFile.getAbsolutePath());
            Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            retriever.release();
            return frame;
        } catch (Exception e) {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Already released, or never set up; there is nothing left to free.
            }
            return null;
        }
    }

    /**
     * Looks up output sizes through camera2. An index outside the id list falls back to the first
     * camera, so id 5 on a two-camera device reads cameraIds[0]. An empty id list throws inside
     * the try and yields an empty array, so the result is never null.
     */
    private Size[] getSizesFromCamera2(int cameraId, Class<?> klass) {
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = cameraManager.getCameraIdList();
            String selectedId = (cameraId >= 0 && cameraId < cameraIds.length)
                    ? cameraIds[cameraId] : cameraIds[0];
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(selectedId);
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                Size[] sizes = map.getOutputSizes(klass);
                return sizes != null ? sizes : new Size[0];
            }
        } catch (Exception e) {
            Log.e(TAG, "getSizesFromCamera2 failed", e);
        }
        return new Size[0];
    }

    @Override
    public List<Size> getCustomOptSizes(int cameraId) {
        List<Size> list = new ArrayList<>();
        // Sizes a SurfaceTexture output supports, which is how a preview is drawn.
        for (Size s : getSizesFromCamera2(cameraId, android.graphics.SurfaceTexture.class)) {
            list.add(s);
        }
        return list;
    }

    @Override
    public List<Size> getCustomPicSizes(int cameraId) {
        List<Size> list = new ArrayList<>();
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = cameraManager.getCameraIdList();
            String selectedId = (cameraId >= 0 && cameraId < cameraIds.length)
                    ? cameraIds[cameraId] : cameraIds[0];
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(selectedId);
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                // Still-picture sizes are the JPEG output sizes.
                Size[] sizes = map.getOutputSizes(android.graphics.ImageFormat.JPEG);
                if (sizes != null) {
                    for (Size s : sizes) list.add(s);
                    return list;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getCustomPicSizes failed", e);
        }
        // Reached only when no JPEG sizes were found or the lookup failed; the list is still empty
        // here, so it holds just the SurfaceTexture sizes.
        for (Size s : getSizesFromCamera2(cameraId, android.graphics.SurfaceTexture.class)) {
            list.add(s);
        }
        return list;
    }

    @Override
    public List<Size> getCustomVideoSizes(int cameraId) {
        List<Size> list = new ArrayList<>();
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = cameraManager.getCameraIdList();
            String selectedId = (cameraId >= 0 && cameraId < cameraIds.length)
                    ? cameraIds[cameraId] : cameraIds[0];
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(selectedId);
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                // Video sizes are those a MediaRecorder surface supports; the same SurfaceTexture
                // fallback follows when none are found.
                Size[] sizes = map.getOutputSizes(MediaRecorder.class);
                if (sizes != null) {
                    for (Size s : sizes) list.add(s);
                    return list;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getCustomVideoSizes failed", e);
        }
        for (Size s : getSizesFromCamera2(cameraId, android.graphics.SurfaceTexture.class)) {
            list.add(s);
        }
        return list;
    }
}
