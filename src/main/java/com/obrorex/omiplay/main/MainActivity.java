/*
 * Shows a full-screen live preview from a USB (UVC) camera through the UVCCameraHelper obtained
 * from getInstance. onCreate binds the views, sets the helper's default format and size, and gives
 * it the camera view and a device listener. onStart and onStop turn USB monitoring on and off, and
 * onDestroy releases the helper. The listener requests permission when a device is attached,
 * closes the camera and shows the disconnect views on detach, and hides them on connect. The
 * surface callbacks start or stop the preview according to isPreview and whether the camera is
 * open, while two buttons switch resolution and a touch toggles the settings panel.
 */
package com.obrorex.omiplay.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.obrorex.omiplay.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the surface callback of the camera view and as the parent a CameraDialog asks for the
 * USB monitor through getUSBMonitor.
 */
public class MainActivity extends AppCompatActivity implements CameraViewInterface.Callback, CameraDialog.CameraDialogParent{

    /**
     * Set on the first attach and cleared on detach, so repeated attach events call
     * requestPermission once, and detach handling runs only after an attach was seen.
     */
    private boolean isRequest;
    /**
     * Whether the preview is treated as running; onConnectDev and the surface callbacks read and
     * set it so startPreview and stopPreview are not repeated.
     */
    private boolean isPreview;

    private UVCCameraHelper mCameraHelper;
    private CameraViewInterface mUVCCameraView;

    private AlertDialog mDialog;

    ImageView ImgDisconnect;
    TextView textVersion;
    View tvDisconnect, viewSetting, settingTriView;
    public View mTextureView;
    Button btn720, btn1080;

    private List<String> mMissPermissions = new ArrayList<>();
    private static final int REQUEST_CODE = 1; // 权限请求码
    private static final String[] REQUIRED_PERMISSION_LIST = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Mirrors whether viewSetting is visible; flipped by each call of onSettingTouched.
     */
    private boolean isSetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        mTextureView = findViewById(R.id.camera_view);
        textVersion = findViewById(R.id.textVersion);
        ImgDisconnect = findViewById(R.id.ImgDisconnect);
        tvDisconnect = findViewById(R.id.tvDisconnect);
        settingTriView = findViewById(R.id.settingTriView);
        viewSetting = findViewById(R.id.viewSetting);

        btn720 = findViewById(R.id.btn720);
        btn1080 = findViewById(R.id.btn1080);

        btn720.setOnClickListener(onResolution720Clicked);
        btn1080.setOnClickListener(onResolution1080Clicked);
        settingTriView.setOnTouchListener(onSettingTouched);

        // The camera_view layout element must implement CameraViewInterface, or this cast throws
        // ClassCastException.
        mUVCCameraView = (CameraViewInterface) mTextureView;
        mUVCCameraView.setCallback(this);
        mCameraHelper = UVCCameraHelper.getInstance();
        // These defaults match the 1080 button (MJPEG, 1920x1080, third argument 31), so the 1080
        // selection holds until the 720 button is pressed.
        mCameraHelper.setDefaultFrameFormat(UVCCameraHelper.FRAME_FORMAT_MJPEG);
        mCameraHelper.setDefaultPreviewSize(1920, 1080, 31);
        mCameraHelper.initUSBMonitor(this, mUVCCameraView, listener);

        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            // The version name is appended to the R.string.ver text; if the package lookup fails,
            // the label keeps its layout text.
            textVersion.setText(getResources().getString(R.string.ver) + info.versionName);
        } catch (PackageManager.NameNotFoundException e) { }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mCameraHelper != null) {
            mCameraHelper.release();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mCameraHelper != null) {
            // Paired with unregisterUSB in onStop, so attach and detach events reach the listener
            // only while the activity is started.
            mCameraHelper.registerUSB();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCameraHelper != null) {
            mCameraHelper.unregisterUSB();
        }
    }

    private void showShortMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public USBMonitor getUSBMonitor() {
        // Needs the helper set up in onCreate; the dialog gets its device monitor from here.
        return mCameraHelper.getUSBMonitor();
    }

    @Override
    public void onDialogResult(boolean canceled) {

    }
    private UVCCameraHelper.OnMyDevConnectListener listener = new UVCCameraHelper.OnMyDevConnectListener() {

        @Override
        public void onAttachDev(UsbDevice device) {
            if(!isRequest) {
                isRequest = true;
                if(mCameraHelper != null) {
                    // Runs only when isRequest was false, so a second attach before a detach asks
                    // for nothing.
                    mCameraHelper.requestPermission(0);
                }
            }
            }

        @Override
        public void onDettachDev(UsbDevice device) {
            if(isRequest) {
                isRequest = false;
                // The camera is closed on the listener's thread, while the view changes are posted
                // with runOnUiThread because views may only be changed on the main thread.
                mCameraHelper.closeCamera();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImgDisconnect.setVisibility(View.VISIBLE);
                        tvDisconnect.setVisibility(View.VISIBLE);
                    }
                });
            }


        }

        @Override
        public void onConnectDev(UsbDevice device, boolean isConnected) {
            if (!isConnected) {
                // Clearing the flag lets the next onSurfaceCreated start the preview again if the
                // camera reports open.
                isPreview = false;
            } else {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImgDisconnect.setVisibility(View.GONE);
                        tvDisconnect.setVisibility(View.GONE);
                    }
                });
                // Marks the preview as running once connected, so onSurfaceCreated will not start
                // it again and onSurfaceDestroy will stop it.
                isPreview = true;
                // Waits 2.5 s, then queries isCameraOpened and ignores the result. Looper.prepare
                // gives this thread a message queue; quitSafely lets Looper.loop handle what is
                // already due and return, so the thread ends after the check.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Looper.prepare();
                        if (mCameraHelper != null) {
                            mCameraHelper.isCameraOpened();
                        }
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                });
                thread.start();
            }
        }

        @Override
        public void onDisConnectDev(UsbDevice device) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });

        }
    };

    View.OnClickListener onResolution720Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Switches to 1280x720 with 61 as the third argument; the two buttons swap on/off
            // drawables so only the selected one shows as on.
            mCameraHelper.updateResolution(1280, 720, 61);
            btn720.setBackgroundResource(R.drawable.m_1280_on);
            btn1080.setBackgroundResource(R.drawable.m_1920_off);
        }
    };

    View.OnClickListener onResolution1080Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Restores the 1920x1080 settings used as the default in onCreate.
            mCameraHelper.updateResolution(1920, 1080, 31);
            btn720.setBackgroundResource(R.drawable.m_1280_off);
            btn1080.setBackgroundResource(R.drawable.m_1920_on);
        }
    };

    View.OnTouchListener onSettingTouched = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // The toggle runs on every MotionEvent delivered, not just once per tap; returning
            // false leaves the event unconsumed by this listener.
            if(isSetting) {
                viewSetting.setVisibility(View.GONE);
                isSetting = false;
            } else {
                viewSetting.setVisibility(View.VISIBLE);
                isSetting = true;
            }

            return false;
        }
    };

    @Override
    public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
        // Example: the app returns from the background, onSurfaceDestroy had cleared isPreview,
        // the camera is still open, so the preview restarts on the new surface.
        if (!isPreview && mCameraHelper.isCameraOpened()) {
            mCameraHelper.startPreview(mUVCCameraView);
            isPreview = true;
        }
    }

    @Override
    public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {

    }

    @Override
    public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
        // Stops only a running preview on an open camera, so the flag stays consistent for the
        // next onSurfaceCreated.
        if (isPreview && mCameraHelper.isCameraOpened()) {
            mCameraHelper.stopPreview();
            isPreview = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the app to the home screen instead of finishing the activity
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // FLAG_ACTIVITY_NEW_TASK is required to start the home screen from here; returning
            // true consumes the key so the default back handling does not run.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
