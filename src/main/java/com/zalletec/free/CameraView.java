/*
 * Hosts a camera preview as a FrameLayout whose only laid-out child is the display view of an
 * ICameraControl, picked once at construction from CameraEngineConfig. Methods such as start,
 * stop, flash, exposure and camera switching pass straight through to that control. A touch
 * listener feeds pinch gestures to a ScaleGestureDetector for zoom and turns single-finger
 * releases into focus requests, then draws a blinking green square over the preview in
 * dispatchDraw. takePicture stores its arguments in one reused callback object; when the control
 * returns the captured bytes, a CameraThreadPool task rotates, crops, scales and mirrors them in
 * crop2, writes a JPEG in crop and passes the Bitmap to the caller on that pool thread.
 */
package com.zalletec.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalletec.free.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraView extends FrameLayout {
    /**
     * Assigned once in init according to the engine setting; every camera operation of this view
     * delegates to it.
     */
    private ICameraControl cameraControl;
    /**
     * The control's preview view, added as a child in init and sized to fill this view in
     * onLayout; handleFocus reads its size.
     */
    private View displayView;

    // 方向参数注解
    public @interface Orientation {
    }

    //竖屏方向
    public static final int ORIENTATION_PORTRAIT = 0;
    //横屏方向
    public static final int ORIENTATION_HORIZONTAL = 90;
    //竖屏反向
    public static final int ORIENTATION_INVERT = 270;

    /**
     * One instance per view, reused by every takePicture call, which overwrites its fields before
     * each capture.
     */
    private CameraViewTakePictureCallback cameraViewTakePictureCallback;
    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * All three constructors run the same steps in the same order: create the capture callback,
     * build the control and add its view in init, then install the touch listener.
     */
    public CameraView(Context context) {
        super(context);
        cameraViewTakePictureCallback = new CameraViewTakePictureCallback();
        init();
        //初始化聚焦View
        setupTouchFocus();
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cameraViewTakePictureCallback = new CameraViewTakePictureCallback();
        init();
        setupTouchFocus();
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cameraViewTakePictureCallback = new CameraViewTakePictureCallback();
        init();
        setupTouchFocus();
    }


    public ICameraControl getCameraControl() {
        return cameraControl;
    }

    public void setOrientation(@Orientation int orientation) {
        cameraControl.setDisplayOrientation(orientation);
    }

    /**
     * Both switches are read on every touch event; while both stay false the listener consumes
     * nothing.
     */
    public boolean mManualFocusEnabled = false; // 手动聚焦开关
    public boolean mZoomEnabled = false; // 缩放开关

    //聚焦框相关变量
    private RectF mFocusRect;           // 聚光框矩形
    private Paint mFocusPaint;          // 聚光框画笔
    private boolean mShowFocusRect = false; // 是否显示聚光框
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view;
     * showFocusRect clears every pending message on it before starting a new blink.
     */
    private Handler mFocusHandler = new Handler();

    //拍照旋转角度，系统给出的不准确
    public int imgOrientaion = -1;


    /**
     * 初始化触摸对焦
     */
    private void setupTouchFocus() {
        // The detector reports through ScaleListener, which checks mZoomEnabled again before
        // zooming.
        mScaleGestureDetector = new ScaleGestureDetector(getContext(),
                new ScaleListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 传递触摸事件到 ScaleGestureDetector
                if (mZoomEnabled) {
                    // Events reach the detector only while zoom is on, so with zoom off
                    // isInProgress below stays false.
                    mScaleGestureDetector.onTouchEvent(event);
                }
                // 判断是否需要处理此事件
                int action = event.getActionMasked();
                // The return value for the first touch decides whether this listener claims the
                // gesture; with both switches off it returns false.
                if (action == MotionEvent.ACTION_DOWN) {
                    // 缩放或对焦开关中有一个开启
                    return mZoomEnabled || mManualFocusEnabled;
                }

                // While a pinch is under way every event is swallowed, so those events do not fall
                // through to the focus branch.
                if (mScaleGestureDetector.isInProgress()) {
                    return true; // 缩放手势处理中
                }
                // Any single-pointer release counts as a focus tap, including the end of a drag,
                // since neither distance nor duration is checked.
                if (action == MotionEvent.ACTION_UP &&
                        event.getPointerCount() == 1 &&
                        mManualFocusEnabled) {

                    float x = event.getX();
                    float y = event.getY();
                    handleFocus(x, y); // 处理手动对焦
                    return true;

                }
                // 默认处理：如果开关开启则消费事件，否则不处理
                return mZoomEnabled || mManualFocusEnabled;
            }
        });
    }

    /**
     * 计算对焦点 调用相机的对焦方法
     *
     * @param x
     * @param y
     */
    private void handleFocus(float x, float y) {
        // Without hardware support neither a focus request nor a focus frame happens.
        if (!cameraControl.isManualFocusSupported()) return; // 检查硬件支持

        float width = displayView.getWidth();
        float height = displayView.getHeight();
        // Skips taps that arrive before the preview has been laid out.
        if (width <= 0 || height <= 0) return;

        // The preview's width cancels out, so xratio is simply x over this view's width: a tap at
        // x = 540 in a 1080-wide view gives px = 540 and xratio = 0.5; the same holds for y.
        float px = x * width / getWidth();
        float py = y * height / getHeight();
        float xratio = px / width;
        float yratio = py / height;
        // The control receives fractions in 0..1 of the preview, not pixel coordinates.
        cameraControl.setManualFocus(xratio, yratio);
        // The frame is drawn at the raw touch point in this view's coordinates.
        showFocusRect(x, y); // 显示聚焦框（根据实时预览）
    }

    /**
     * Persists across taps. A full run makes six toggles and so ends at the value it started with,
     * but a tap that interrupts a run can begin the next run at 100.
     */
    private int mFocusRectAlpha = 255;

    /**
     * 显示聚焦框
     *
     * @param centerX
     * @param centerY
     */
    private void showFocusRect(float centerX, float centerY) {
        // A 100-pixel square centred on the tap, for example spanning 490..590 across for x = 540;
        // near an edge it can extend outside the view.
        final float size = 100f; // 聚焦框大小可调
        mFocusRect = new RectF(
                centerX - size / 2,
                centerY - size / 2,
                centerX + size / 2,
                centerY + size / 2
        );
        // 初始化画笔
        mFocusPaint = new Paint();
        mFocusPaint.setColor(0xFF00FF00); // 绿色
        mFocusPaint.setStyle(Paint.Style.STROKE);
        mFocusPaint.setStrokeWidth(3f);

        mFocusPaint.setAlpha(mFocusRectAlpha);

        mShowFocusRect = true;
        invalidate(); // 触发重绘
        // A one-element array, because the anonymous Runnable may only capture effectively final
        // locals but has to count its own runs.
        int[] counts = {0}; // 记录闪烁次数
        final Runnable loop = new Runnable() {
            @Override
            public void run() {
                // Timeline: the first toggle happens as soon as the posted loop runs, then every
                // 200 ms for six toggles; at about 1.2 s the loop stops and the frame is hidden
                // one second later, at about 2.2 s.
                if (counts[0] < 6) {
                    // 透明度切换：隔0.2秒交替变化
                    mFocusRectAlpha = (mFocusRectAlpha == 255) ? 100 : 255;
                    mFocusPaint.setAlpha(mFocusRectAlpha);
                    invalidate(); // 触发重绘
                    counts[0]++;
                    mFocusHandler.postDelayed(this, 200); // 200ms 延迟
                } else {
                    // 闪烁结束后设置1秒后清除对焦框
                    mFocusHandler.postDelayed(() -> {
                        mShowFocusRect = false;
                        invalidate(); // 触发重绘
                    }, 1000);
                }
            }
        };
        // An earlier tap's blinking and hiding would otherwise run on over this frame.
        mFocusHandler.removeCallbacksAndMessages(null);
        mFocusHandler.post(loop); // 启动闪烁循环
    }

    /**
     * 绘制聚焦框
     *
     * @param canvas
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children paint first, so the focus frame lands on top of the preview.
        super.dispatchDraw(canvas);
        if (mShowFocusRect && mFocusRect != null) {
            canvas.drawRect(mFocusRect, mFocusPaint);
        }
    }


    /**
     * The screen is kept on while the preview runs and released again in stop.
     */
    public void start() {
        cameraControl.start();
        setKeepScreenOn(true);
    }

    public void stop() {
        cameraControl.stop();
        setKeepScreenOn(false);
    }

    /**
     * true selects the torch and false turns flash off; a null Boolean throws on unboxing.
     */
    public void setFlashMode(Boolean mode) {
        if (mode) {
            cameraControl.setFlashMode(ICameraControl.FLASH_MODE_TORCH);
        } else {
            cameraControl.setFlashMode(ICameraControl.FLASH_MODE_OFF);
        }
    }

    public void setFlashAuto() {
        cameraControl.setFlashMode(ICameraControl.FLASH_MODE_AUTO);
    }


    public void pause() {
        cameraControl.pause();
    }


    public void setIsBack(Boolean isBack) {
        cameraControl.setIsBack(isBack);
    }


    // 设置曝光补偿
    public void setExposureCompensation(int index) {
        cameraControl.setExposureCompensation(index);
    }

    // 获取当前曝光补偿值
    public JSONObject getExposureCompensationVal() {
        return cameraControl.getExposureCompensationVal();
    }


    /**
     * 反转镜头方向
     */
    public void switchCamera() {
        cameraControl.switchCamera();
    }


    public void switchCamera(int deviceId) {
        cameraControl.switchCamera(deviceId);
    }

    /**
     * Carries the parameters of the next capture from takePicture to the pool thread that
     * processes the bytes.
     */
    private class CameraViewTakePictureCallback implements ICameraControl.OnTakePictureCallback {
        private File file;
        private int width = 0;
        /**
         * Starts at 90; takePicture replaces it only with a positive value, so a value of 0 or
         * below keeps whatever quality the previous call left.
         */
        private int quality = 90;
        private JSONArray cropOption = new JSONArray();
        private JSONArray cropPxOption = new JSONArray();

        private OnTakePictureCallback callback;

        @Override
        public void onPictureTaken(final byte[] data) {
            // Decoding, cropping and file writing run on CameraThreadPool rather than on the
            // thread that delivered the bytes, and the caller's callback is invoked on that pool
            // thread too.
            CameraThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    int orientation = -1;
                    // A non-negative imgOrientaion overrides the rotation that
                    // ImageUtil.getOrientation computes from the bytes.
                    if (imgOrientaion >= 0) {
                        orientation = imgOrientaion;
                    } else {
                        orientation = ImageUtil.getOrientation(data);
                    }
                    Bitmap bmp = crop(file, data, orientation, width, quality, cropOption, cropPxOption);
                    // Receives null when writing the file threw an IOException inside crop.
                    callback.onPictureTaken(bmp);
                }
            });
        }
    }

    /**
     * 拍照并且保存指定文件
     *
     * @param width
     * @param quality
     * @param file
     * @param cropOption
     * @param callback
     */
    public void takePicture(int width, int quality, File file, JSONArray cropOption, JSONArray cropPxOption,
                            OnTakePictureCallback callback) {

        // The fields are set before takePicture is called on the control, because the capture
        // callback reads them only when the bytes arrive.
        cameraViewTakePictureCallback.file = file;
        cameraViewTakePictureCallback.width = width;
        if (quality > 0) cameraViewTakePictureCallback.quality = quality;
        cameraViewTakePictureCallback.cropOption = cropOption;
        cameraViewTakePictureCallback.cropPxOption = cropPxOption;
        cameraViewTakePictureCallback.callback = callback;

        cameraControl.takePicture(cameraViewTakePictureCallback);
    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning true tells the detector the step was used, so each later getScaleFactor is
            // relative to the previous event, for example about 1.05 while the fingers spread
            // slowly.
            if (mZoomEnabled && cameraControl.isZoomSupported()) {
                cameraControl.applyZoomScale(detector.getScaleFactor());
                return true;
            }
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning false here makes the detector ignore the whole pinch, so onScale is not
            // called for it.
            return mZoomEnabled && cameraControl.isZoomSupported();
        }
    }

    private OnTakePictureCallback autoPictureCallback;

    /**
     * 设置自动拍照回调
     *
     * @param callback 自动拍照回调
     */
    public void setAutoPictureCallback(OnTakePictureCallback callback) {
        this.autoPictureCallback = callback;
    }


    Handler uiHandler = new Handler(Looper.getMainLooper());

    // 拍照完成回调接口
    interface OnTakePictureCallback {
        void onPictureTaken(Bitmap bmp);
    }

    private void init() {
        // The engine is read only here, so changing CameraEngineConfig later does not affect a
        // view that already exists.
        if (CameraEngineConfig.isCamera1()) {
            cameraControl = new Camera1Control(getContext());
        } else {
            cameraControl = new CameraXControl(getContext());
        }
        displayView = cameraControl.getDisplayView();
        addView(displayView);
    }

    /**
     * It takes its size from the arguments (right - left by bottom - top), which keeps the preview
     * the same size as this view, as handleFocus's ratio maths assumes.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Fills this view; other children are not laid out.
        displayView.layout(0, 0, right - left, bottom - top);
    }

    /**
     * 拍照图片剪裁
     *
     * @param file
     * @param data
     * @param orientation
     * @param width
     * @param quality
     * @param cropOption
     */
    private Bitmap crop(File file, byte[] data, int orientation, int width, int quality, JSONArray cropOption, JSONArray cropPxOption) {
        // Rotation, cropping and scaling are crop2's; only decoding and writing the file are
        // crop's own.
        Bitmap bmp = crop2(BitmapFactory.decodeByteArray(data, 0, data.length), orientation, width, cropOption, cropPxOption);

        try {
            // A missing file is created first; FileOutputStream then truncates any existing
            // content before the JPEG is written.
            if (!file.exists()) file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            // The file and the returned Bitmap hold the same pixels, already rotated, cropped,
            // scaled and, for the front camera, mirrored by crop2.
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
            return bmp;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Works in three stages on a single Bitmap: rotate, then crop by percentages or by pixels
     * (percentages win when both arrays have four entries), then scale. Each stage recycles the
     * Bitmap it replaced whenever createBitmap returns a new object.
     */
    public Bitmap crop2(Bitmap bmp, int orientation, int width, JSONArray cropOption, JSONArray cropPxOption) {
        // Rotates by the given degrees, for example 90 turns a 4000x3000 capture into 3000x4000
        // before any cropping.
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            Bitmap oldBmp = bmp;
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
            if (oldBmp != bmp) oldBmp.recycle();
        }
        if (cropOption.size() == 4) {
            int iw = bmp.getWidth();
            int ih = bmp.getHeight();

            float rx = cropOption.getFloat(0);
            float ry = cropOption.getFloat(1);
            float rw = cropOption.getFloat(2);
            float rh = cropOption.getFloat(3);

            // Only the upper bounds are clamped, so that the region ends at 100%: rx = 80 with rw
            // = 50 becomes rw = 20; negative values are left as given.
            if (rx > 100) rx = 100;
            if (ry > 100) ry = 100;
            if (rw > 100 - rx) rw = 100 - rx;
            if (rh > 100 - ry) rh = 100 - ry;

            // Mirrors the region because the scaling stage flips front-camera images horizontally:
            // rx = 10 with rw = 30 becomes rx = 60, selecting 60–90% of the unflipped image.
            if (cameraControl.isCameraFront()) {
                // 水平镜像
                rx = 100 - (rx + rw);
            }
            Bitmap oldBmp = bmp;
            // Percentages become pixels against the rotated size, for example rx = 25 on a
            // 4000-wide image starts the crop at x = 1000.
            bmp = Bitmap.createBitmap(bmp, Math.round(rx * (iw / 100f)), Math.round(ry * (ih / 100f)), Math.round(rw * (iw / 100f)), Math.round(rh * (ih / 100f)));
            if (oldBmp != bmp) oldBmp.recycle();
        } else if (cropPxOption.size() == 4) {
            int iw = bmp.getWidth();
            int ih = bmp.getHeight();
            int rx = cropPxOption.getInteger(0);
            int ry = cropPxOption.getInteger(1);
            int rw = cropPxOption.getInteger(2);
            int rh = cropPxOption.getInteger(3);
            Bitmap oldBmp = bmp;
            // For the front camera the region is right-aligned at iw - rw and the given x is not
            // used, for example iw = 3000 and rw = 1000 start at x = 2000.
            bmp = Bitmap.createBitmap(bmp, cameraControl.isCameraFront()?(iw-rw):rx, ry, rw, rh);
            if (oldBmp != bmp) oldBmp.recycle();
        }

        // A width of 0 keeps the current width, which still runs the scaling stage at scale 1 so
        // that front-camera mirroring happens; a negative width skips both scaling and mirroring.
        if (width == 0) {
            width = bmp.getWidth();
        }
        if (width > 0) {
            int iw = bmp.getWidth();
            int ih = bmp.getHeight();
            // Height uses the same factor to keep the aspect ratio, for example width 1080 on a
            // 4320x3240 crop gives 0.25 and a 1080x810 result.
            float scale = (float) width / iw;
            Matrix matrix = new Matrix();
            // The negative x scale flips front-camera output horizontally; createBitmap moves the
            // flipped content back into positive coordinates, and filtering is on for smoother
            // scaling.
            matrix.postScale(cameraControl.isCameraFront() ? -scale : scale, scale);
            Bitmap oldBmp = bmp;
            bmp = Bitmap.createBitmap(bmp, 0, 0, iw, ih, matrix, true);
            if (oldBmp != bmp) oldBmp.recycle();
        }
        return bmp;
    }


}
