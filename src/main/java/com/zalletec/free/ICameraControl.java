/*
 * Declares the operations every camera backend offers, so CameraView can drive Camera1Control or
 * CameraXControl the same way. It covers the preview view and its size, start, stop, pause and
 * resume, flash, focus, zoom and exposure, still capture, video recording, frame detection
 * callbacks and custom picture, video and output sizes. In CameraView the control is asked for its
 * display view once, focus positions are passed as 0..1 fractions, pinch factors are passed as
 * they come, and still captures come back as raw bytes through OnTakePictureCallback.
 */
package com.zalletec.free;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Size;
import android.view.View;

import androidx.annotation.IntDef;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public interface ICameraControl {
    /**
     * 设置显示方向
     *
     * @param rotation
     */
    void setDisplayOrientation(int rotation);

    /**
     * 获取显示相关控件
     *
     * @return
     */
    View getDisplayView();

    /**
     * 是否是前置摄像头
     *
     * @return
     */
    boolean isCameraFront();


    /**
     * @return: 获取预览宽度
     */
    int getPreviewWidth();

    /**
     * @return: 获取预览高度
     */
    int getPreviewHeight();

    /**
     * @return: 获取预览区域
     */
    Rect getPreviewFrame();


    /**
     * 设置扫描回调
     *
     * @param listener 解析回调
     */
    void setDetectCallback(OnDetectPictureCallback listener);

    void start();

    void stop();

    void setFlashMode(@FlashMode int flashMode);

    /**
     * 设置聚焦
     */
    void autoFocus();

    /**
     * 获取当前曝光补偿值
     *
     * @return 曝光补偿值
     */
    JSONObject getExposureCompensationVal();

    /**
     * 取消聚焦
     */
    void cancelAutoFocus();

    /**
     * 拍照
     *
     * @param callback OnTakePictureCallback
     */
    void takePicture(OnTakePictureCallback callback);

    /**
     * CameraView maps true to TORCH and false to OFF in setFlashMode, and setFlashAuto selects
     * AUTO.
     */
    int FLASH_MODE_OFF = 0;
    int FLASH_MODE_TORCH = 1;
    int FLASH_MODE_AUTO = 2;

    // 定义 int 型参数常量,定义该参数支持设定的常量值
    @IntDef(value = {FLASH_MODE_OFF, FLASH_MODE_TORCH, FLASH_MODE_AUTO})
    @interface FlashMode {
    }

    // 曝光补偿
    void setExposureCompensation(int index);


    /**
     * 初始化相机管理类
     */
    void initCamera();


    /**
     * 重置缓存大小
     */
    void reSetPreviewSize();

    // 对焦和缩放相关方法
    boolean isManualFocusSupported();

    /**
     * CameraView passes x and y as fractions of the preview's width and height, for example 0.5,
     * 0.5 for its centre.
     */
    void setManualFocus(float x, float y);

    void setScaleWidth(int scaleWidth);

    void setScaleHeight(int scaleHeight);

    // 事件处理方法
    boolean isZoomSupported();

    /**
     * Receives each ScaleGestureDetector step as given, above 1 while the fingers spread and below
     * 1 while they pinch.
     */
    void applyZoomScale(float scaleFactor);



    // 摄像头切换相关方法
    // 获取摄像头的Id
    int getCameraId();
    // 是否是后置相机，
    void setIsBack(Boolean isBack);


    // 资源管理方法
    void pause();

    void resume();

    //判断Camera是否打开
    boolean isOpened();

    //重新打开指定ID相机
    void openCamera(int cameraId);

    //切换相机
    void switchCamera();
    //切换相机
    void switchCamera(int cameraId);

    int getMaxZoom();

    void setZoom(int zoom);

    void setLinearZoom(float linearZoom);

    List<Size> getCustomPicSizes(int cameraId);

    void setCustomPicSize(Size picSize);

    List<Size> getCustomVideoSizes(int cameraId);

    void setCustomVideoSize(Size videoSize);

    void setCustomRotation(int rotation);

    List<Size> getCustomOptSizes(int cameraId);

    void setCustomOptSize(Size optSize);

    void setCustomCameraId(int cameraId);

    int getFlashMode();

    void setCustomBitRate(int customBitRate);

    boolean hasProfile(int profile);

    interface OnTakePictureCallback {
        /**
         * CameraView decodes these bytes with BitmapFactory on its thread pool, so they have to be
         * in a format BitmapFactory can read.
         */
        void onPictureTaken(byte[] data);
    }

    interface OnDetectPictureCallback {
        int onDetect(byte[] data, int rotationDegrees);
    }

    boolean startRecord(int quality, int frameRate, File file, OnRecordFinishListener listener);
    //结束拍摄
    void stopRecord();

    interface OnRecordFinishListener {
        void onRecordFinish(String videoPath, Bitmap firstImage);
    }

    AtomicBoolean getAbortingScan();

    void satrtAutoFocus();

    void refreshPermission();

    void setPermissionCallback(PermissionCallback permissionCallback);

}
