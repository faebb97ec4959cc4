/*
 * Robolectric tests that drive MainActivity through its lifecycle and through USB traffic faked on
 * the shadow UsbManager. A test lists the camera on the manager, sends the attach, detach or
 * permission broadcast with that device as extra, and idles the main looper so the receivers have
 * run before it asserts. What the camera was asked to do is read from the helper's log lines and
 * from isCameraOpened. The overlay, buttons, settings panel and back key are checked on the views.
 */
package com.obrorex.omiplay.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jiangdg.usbcamera.UVCCameraHelper;
import com.obrorex.omiplay.R;
import com.serenegiant.usb.USBMonitor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    /**
     * The one device used as the camera in every test; its serial reader answers the same serial,
     * "1", that the builder is given.
     */
    private final UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678,
            239, 2, 1, "maker", "camera", "1.0", new UsbConfiguration[0], "1",
            false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "1";
                }
            });
    /**
     * Set only by start(); destroy() reads activity after every test, so each test has to call
     * start().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        // setup() takes the activity through create, start and resume, so it is live before any
        // test step.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void destroy() {
        // A test that has already destroyed the activity, as the last one does, is not torn down a
        // second time.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the camera as EXTRA_DEVICE, because the monitor's receiver
        // ignores intents without one; idling the main looper delivers the broadcast before the
        // caller goes on.
        app.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, camera));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void attach() {
        // false: the device is listed but not yet permitted, so opening it waits for grant().
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, false);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    /** Plays Android's part: the user allows the camera and the answer is broadcast. */
    private void grant() {
        usbManager.grantPermission(camera);
        // The intent is addressed to this package, as the monitor's pending intent is, and carries
        // granted true, so the receiver opens the device.
        broadcast(new Intent(USBMonitor.ACTION_USB_PERMISSION).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    private static String lastCameraLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UVCCameraHelper");
        // Null when nothing has been logged under the tag; otherwise the newest message, such as
        // "camera closed: 1920x1080 at 31 fps, MJPEG".
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    private static long cameraLogCount(String event) {
        // Counts messages that begin with event, so "camera opened" counts one per connection
        // whatever size follows it.
        return ShadowLog.getLogsForTag("UVCCameraHelper").stream().filter(l -> l.msg.startsWith(event)).count();
    }

    private void assertOverlay(int visibility) {
        assertEquals(visibility, activity.findViewById(R.id.ImgDisconnect).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.tvDisconnect).getVisibility());
    }

    @Test
    public void opensFullScreenWithVersionAndDisconnectedOverlay() {
        start();
        // Besides the version text, the window must carry FLAG_FULLSCREEN, and the overlay must
        // show while no camera is connected.
        assertEquals("Ver 1.0", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertOverlay(View.VISIBLE);
    }

    @Test
    public void cameraAttachedBeforeStartIsAskedOnceAndOpensAt1080() {
        // The camera is listed before start, so register() reports it to the activity as already
        // attached; without permission it stays closed and no attach broadcast is needed.
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, false);
        start();
        assertFalse(UVCCameraHelper.getInstance().isCameraOpened());

        grant();
        assertTrue(UVCCameraHelper.getInstance().isCameraOpened());
        assertEquals("preview started: 1920x1080 at 31 fps, MJPEG", lastCameraLog());
        assertOverlay(View.GONE);

        // A later attach broadcast for the same device must not open it again, so there is still
        // only one "camera opened" line.
        attach();
        assertEquals(1, cameraLogCount("camera opened"));
    }

    @Test
    public void detachClosesCameraAndShowsOverlayThenReattachOpensAgain() throws Exception {
        start();
        attach();
        grant();
        assertOverlay(View.GONE);

        shadowOf(usbManager).removeUsbDevice(camera);
        // The device is removed from the manager before the detach is announced; the close is
        // logged with the size that was being previewed.
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertFalse(UVCCameraHelper.getInstance().isCameraOpened());
        assertEquals("camera closed: 1920x1080 at 31 fps, MJPEG", lastCameraLog());
        assertOverlay(View.VISIBLE);

        attach();
        grant();
        assertEquals(2, cameraLogCount("camera opened"));
        assertEquals("preview started: 1920x1080 at 31 fps, MJPEG", lastCameraLog());
        assertOverlay(View.GONE);

        // each connection's check thread ends after its 2.5 s wait
        for (Map.Entry<Thread, StackTraceElement[]> each : Thread.getAllStackTraces().entrySet()) {
            // Threads are matched by any stack frame in a MainActivity inner or anonymous class; a
            // 4 s join leaves each of them time to finish its wait.
            if (Arrays.stream(each.getValue()).anyMatch(f -> f.getClassName().startsWith(MainActivity.class.getName() + "$"))) {
                each.getKey().join(4000);
                assertFalse("connection thread still runs", each.getKey().isAlive());
            }
        }
    }

    @Test
    public void surfaceDestroyedStopsPreviewAndSurfaceCreatedStartsIt() {
        start();
        attach();
        grant();
        TextureView.SurfaceTextureListener surface =
                ((TextureView) activity.findViewById(R.id.camera_view)).getSurfaceTextureListener();
        SurfaceTexture texture = new SurfaceTexture(0);

        surface.onSurfaceTextureAvailable(texture, 1920, 1080);
        // Still one: the preview that the grant started is not started again when a surface
        // appears while previewing.
        assertEquals(1, cameraLogCount("preview started"));
        surface.onSurfaceTextureDestroyed(texture);
        assertEquals("preview stopped: 1920x1080 at 31 fps, MJPEG", lastCameraLog());
        surface.onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
        assertEquals("preview started: 1920x1080 at 31 fps, MJPEG", lastCameraLog());
    }

    @Test
    public void resolutionButtonsMovePreviewAndSwapImages() {
        start();
        attach();
        grant();
        View btn720 = activity.findViewById(R.id.btn720);
        View btn1080 = activity.findViewById(R.id.btn1080);

        btn720.performClick();
        // The 720 button previews at 1280x720 and 61 fps; the pressed button shows its on image
        // and the other button its off image.
        assertEquals("preview started: 1280x720 at 61 fps, MJPEG", lastCameraLog());
        assertEquals(R.drawable.m_1280_on, shadowOf(btn720.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.m_1920_off, shadowOf(btn1080.getBackground()).getCreatedFromResId());

        btn1080.performClick();
        assertEquals("preview started: 1920x1080 at 31 fps, MJPEG", lastCameraLog());
        assertEquals(R.drawable.m_1280_off, shadowOf(btn720.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.m_1920_on, shadowOf(btn1080.getBackground()).getCreatedFromResId());
    }

    @Test
    public void touchingSettingTriangleTogglesSettingsPanel() {
        start();
        View trigger = activity.findViewById(R.id.settingTriView);
        View panel = activity.findViewById(R.id.viewSetting);
        assertEquals(View.GONE, panel.getVisibility());

        // Each ACTION_DOWN at 0,0 flips the panel, so a second touch brings it back to GONE.
        trigger.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, panel.getVisibility());
        trigger.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void backGoesHomeWithoutFinishing() {
        start();
        // Back is consumed and sends the home intent, which leaves the activity running instead of
        // finishing it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void usbEventsReachActivityOnlyWhileStartedAndDestroyReleasesHelper() {
        start();
        assertSame(UVCCameraHelper.getInstance().getUSBMonitor(), activity.getUSBMonitor());
        controller.pause().stop();
        // The device is attached, with permission, while the activity is stopped: the broadcast
        // reaches no receiver, so nothing opens.
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, true);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertFalse(UVCCameraHelper.getInstance().isCameraOpened());

        // On start the monitor registers again and reports the listed device; with permission
        // already held, the request opens it directly once the looper has run.
        controller.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UVCCameraHelper.getInstance().isCameraOpened());

        // Destroying the activity releases the helper: the camera closes and the monitor is
        // dropped.
        controller.pause().stop().destroy();
        assertFalse(UVCCameraHelper.getInstance().isCameraOpened());
        assertNull(UVCCameraHelper.getInstance().getUSBMonitor());
    }
}
