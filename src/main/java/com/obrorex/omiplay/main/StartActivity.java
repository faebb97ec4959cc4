/*
 * Plays a splash animation frame by frame, then opens MainActivity. A Timer ticks about every 41
 * ms; each tick posts to the main thread, where Glide loads the next of 126 drawables into the
 * ImageView. After the last frame the frame timer is cancelled and a second timer waits 2 s. On
 * API 23 and later it then checks two runtime permissions, requests the missing ones and opens
 * MainActivity only once all are granted; on older versions it opens MainActivity directly.
 * mMissPermissions is shared between the check and the result callback.
 */
package com.obrorex.omiplay.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.obrorex.omiplay.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends AppCompatActivity {

    /**
     * TimerTask runs on the Timer's own thread, so each frame change is posted through this
     * main-looper handler to reach the views.
     */
    Handler mainHandler;
    Timer timer;
    TimerTask task;

    ImageView startAnimation;

    /**
     * Permissions not yet granted; filled by checkAndRequestPermissions and emptied as grants
     * arrive in onRequestPermissionsResult.
     */
    private List<String> mMissPermissions = new ArrayList<>();
    private static final int REQUEST_CODE = 1; // 权限请求码
    private static final String[] REQUIRED_PERMISSION_LIST = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Frames op000 to op125, 126 in all, shown in array order; the task's index runs from 0 to
     * 125.
     */
    int[] frameResIds = new int[]{
            R.drawable.op000,
            R.drawable.op001, R.drawable.op002, R.drawable.op003, R.drawable.op004, R.drawable.op005, R.drawable.op006, R.drawable.op007, R.drawable.op008,
            R.drawable.op009, R.drawable.op010, R.drawable.op011, R.drawable.op012, R.drawable.op013, R.drawable.op014, R.drawable.op015, R.drawable.op016,
            R.drawable.op017, R.drawable.op018, R.drawable.op019, R.drawable.op020, R.drawable.op021, R.drawable.op022, R.drawable.op023, R.drawable.op024,
            R.drawable.op025, R.drawable.op026, R.drawable.op027, R.drawable.op028, R.drawable.op029, R.drawable.op030, R.drawable.op031, R.drawable.op032,
            R.drawable.op033, R.drawable.op034, R.drawable.op035, R.drawable.op036, R.drawable.op037, R.drawable.op038, R.drawable.op039, R.drawable.op040,
            R.drawable.op041, R.drawable.op042, R.drawable.op043, R.drawable.op044, R.drawable.op045, R.drawable.op046, R.drawable.op047, R.drawable.op048,
            R.drawable.op049, R.drawable.op050, R.drawable.op051, R.drawable.op052, R.drawable.op053, R.drawable.op054, R.drawable.op055, R.drawable.op056,
            R.drawable.op057, R.drawable.op058, R.drawable.op059, R.drawable.op060, R.drawable.op061, R.drawable.op062, R.drawable.op063, R.drawable.op064,
            R.drawable.op065, R.drawable.op066, R.drawable.op067, R.drawable.op068, R.drawable.op069, R.drawable.op070, R.drawable.op071, R.drawable.op072,
            R.drawable.op073, R.drawable.op074, R.drawable.op075, R.drawable.op076, R.drawable.op077, R.drawable.op078, R.drawable.op079, R.drawable.op080,
            R.drawable.op081, R.drawable.op082, R.drawable.op083, R.drawable.op084, R.drawable.op085, R.drawable.op086, R.drawable.op087, R.drawable.op088,
            R.drawable.op089, R.drawable.op090, R.drawable.op091, R.drawable.op092, R.drawable.op093, R.drawable.op094, R.drawable.op095, R.drawable.op096,
            R.drawable.op097, R.drawable.op098, R.drawable.op099, R.drawable.op100, R.drawable.op101, R.drawable.op102, R.drawable.op103, R.drawable.op104,
            R.drawable.op105, R.drawable.op106, R.drawable.op107, R.drawable.op108, R.drawable.op109, R.drawable.op110, R.drawable.op111, R.drawable.op112,
            R.drawable.op113, R.drawable.op114, R.drawable.op115, R.drawable.op116, R.drawable.op117, R.drawable.op118, R.drawable.op119, R.drawable.op120,
            R.drawable.op121, R.drawable.op122, R.drawable.op123, R.drawable.op124, R.drawable.op125
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        startAnimation = findViewById(R.id.startAnimation);

        timer = new Timer();
        mainHandler = new Handler(Looper.getMainLooper());

        task = new TimerTask() {
            // Read and changed only inside runnables posted to the main thread, so ticks never
            // touch it concurrently.
            int index = 0;
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runnables posted before timer.cancel still run, and this bound makes any
                        // that arrive after the last frame do nothing.
                        if (index < frameResIds.length) {
                            Glide.with(getApplicationContext())
                                    .load(frameResIds[index])
                                    .centerCrop()
                                    .dontAnimate()
                                    .placeholder(startAnimation.getDrawable())
                                    .into(startAnimation);
                            index++;
                            // After the last frame the main timer stops, and this waits 2 s, then
                            // continues.
                            if (index == frameResIds.length) {
                                timer.cancel();
                                Timer endTimer = new Timer();
                                TimerTask endTimerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Runs on endTimer's thread, not the main thread.
                                        if(isVersionM()) {
                                            checkAndRequestPermissions();
                                        } else {
                                            showMainActivity();
                                        }
                                        // Cancelling both the task and endTimer lets the one-shot
                                        // timer's thread finish after this single run.
                                        this.cancel();
                                        endTimer.cancel();
                                    }
                                };
                                endTimer.schedule(endTimerTask, 2000);
                            }
                        }
                    }
                });
            }
        };
        // The period is (int)(1000.0 / 24.0) = 41 ms, about 24 frames per second; 126 frames take
        // about 5.2 s, starting at once because the delay is 0.
        timer.schedule(task, 0, (int)(1000.0 / 24.0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the frame ticks if the activity is destroyed before the animation ends.
        timer.cancel();
    }


    private boolean isVersionM() {
        // API 23 (M) is the first level with runtime permission requests.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 检查权限
     */
    private void checkAndRequestPermissions() {
        // Clearing first keeps a repeated call from carrying stale entries.
        mMissPermissions.clear();

        for (String permission : REQUIRED_PERMISSION_LIST) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                mMissPermissions.add(permission);
            }
        }
        // check permissions
        if (mMissPermissions.isEmpty()) {
            showMainActivity();
        } else {
            // Asks only for the missing permissions; the answer arrives in
            // onRequestPermissionsResult with the same REQUEST_CODE.
            ActivityCompat.requestPermissions(this, mMissPermissions.toArray(new String[mMissPermissions.size()]), REQUEST_CODE);
        }
    }

    /**
     * 权限申请结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            for (int i = grantResults.length - 1; i >= 0; i--) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // Removes each granted permission by name; denied ones stay. Example: both are
                    // missing and only RECORD_AUDIO is granted, so WRITE_EXTERNAL_STORAGE remains
                    // and the toast is shown.
                    mMissPermissions.remove(permissions[i]);
                }
            }
        }
        // get permissions success or not
        if(mMissPermissions.isEmpty()) {
            // MainActivity starts only when nothing is left missing; otherwise only the toast is
            // shown.
            showMainActivity();
        } else {
            Toast.makeText(this, "get permissions failed,exiting...", Toast.LENGTH_SHORT).show();
        }
    }

    public void showMainActivity() {
        // Explicit intent to MainActivity; StartActivity is not finished here, so it stays below
        // MainActivity in the task.
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }
}
