/*
 * Replacement for the USB camera library's UVCCameraHelper, which no registry here serves. It
 * joins the Android USB side (USBMonitor) to the camera view. The camera itself is a device and is
 * not rebuilt: the helper keeps what it asked of the camera (open, size, format, rate, previewing)
 * and logs each change, so a run can read what the camera was asked to do.
 */
package com.jiangdg.usbcamera;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.util.List;

public class UVCCameraHelper {

    private static final String TAG = "UVCCameraHelper";
    public static final int FRAME_FORMAT_MJPEG = 1;

    private static UVCCameraHelper mCameraHelper;

    private int mFrameFormat = FRAME_FORMAT_MJPEG;
    private int previewWidth = 640;
    private int previewHeight = 480;
    private int previewFps = 30;

    private USBMonitor mUSBMonitor;
    private CameraViewInterface mCamView;
    private OnMyDevConnectListener mListener;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private boolean isPreviewing;

    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);

        void onDettachDev(UsbDevice device);

        void onConnectDev(UsbDevice device, boolean isConnected);

        void onDisConnectDev(UsbDevice device);
    }

    public static synchronized UVCCameraHelper getInstance() {
        if (mCameraHelper == null) {
            mCameraHelper = new UVCCameraHelper();
        }
        return mCameraHelper;
    }

    public void setDefaultFrameFormat(int format) {
        mFrameFormat = format;
    }

    public void setDefaultPreviewSize(int width, int height, int fps) {
        previewWidth = width;
        previewHeight = height;
        previewFps = fps;
    }

    public void initUSBMonitor(Activity activity, CameraViewInterface cameraView, OnMyDevConnectListener listener) {
        mCamView = cameraView;
        mListener = listener;
        mUSBMonitor = new USBMonitor(activity.getApplicationContext(), new USBMonitor.OnDeviceConnectListener() {
            @Override
            public void onAttach(UsbDevice device) {
                mListener.onAttachDev(device);
            }

            @Override
            public void onDettach(UsbDevice device) {
                mListener.onDettachDev(device);
            }

            @Override
            public void onConnect(UsbDevice device, UsbDeviceConnection connection) {
                if (connection == null) {
                    mListener.onConnectDev(device, false);
                    return;
                }
                mDevice = device;
                mConnection = connection;
                log("camera opened");
                // Connecting here only stores the connection and logs; the library's helper opens
                // a real UVC camera on it.
                startPreview(mCamView);
                mListener.onConnectDev(device, true);
            }
        });
    }

    public void registerUSB() {
        if (mUSBMonitor != null) {
            mUSBMonitor.register();
        }
    }

    public void unregisterUSB() {
        if (mUSBMonitor != null) {
            mUSBMonitor.unregister();
        }
    }

    /** Asks for the device at index in the attached devices; the camera opens once it is granted. */
    public void requestPermission(int index) {
        List<UsbDevice> devices = mUSBMonitor.getDeviceList();
        if (index >= 0 && index < devices.size()) {
            mUSBMonitor.requestPermission(devices.get(index));
        }
    }

    public boolean isCameraOpened() {
        return mConnection != null;
    }

    /**
     * The view is ignored and nothing is drawn: a flag and a log line replace the library's real
     * camera preview.
     */
    public void startPreview(CameraViewInterface cameraView) {
        if (isCameraOpened()) {
            isPreviewing = true;
            log("preview started");
        }
    }

    public void stopPreview() {
        if (isPreviewing) {
            isPreviewing = false;
            log("preview stopped");
        }
    }

    public void updateResolution(int width, int height, int fps) {
        setDefaultPreviewSize(width, height, fps);
        if (isPreviewing) {
            stopPreview();
            startPreview(mCamView);
        }
    }

    public void closeCamera() {
        if (mConnection != null) {
            stopPreview();
            mConnection.close();
            mConnection = null;
            log("camera closed");
            mListener.onDisConnectDev(mDevice);
            mDevice = null;
        }
    }

    public void release() {
        closeCamera();
        if (mUSBMonitor != null) {
            mUSBMonitor.unregister();
            mUSBMonitor = null;
        }
    }

    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    private void log(String event) {
        // Logging takes the place of camera work, and the tests match these lines exactly.
        Log.i(TAG, event + ": " + previewWidth + "x" + previewHeight + " at " + previewFps + " fps, "
                + (mFrameFormat == FRAME_FORMAT_MJPEG ? "MJPEG" : "format " + mFrameFormat));
    }
}
