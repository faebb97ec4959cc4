/*
 * Robolectric tests of the splash screen: its frames play, it checks the storage and audio
 * permissions, and it then opens MainActivity or reports failure. Its timers run on real Timer
 * threads, so waitFor polls against the wall clock for up to 15 s, idling the main looper on each
 * turn so that posted frame changes and activity starts land. Every test ends by checking that all
 * timer threads have stopped.
 */
package com.obrorex.omiplay.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.obrorex.omiplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** The splash's timers run on wall-clock threads: the main looper is idled while time passes. */
    private static void waitFor(BooleanSupplier done, Runnable eachTurn) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            eachTurn.run();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Stopped timers end their threads. */
    private static void assertTimersEnded() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" followed by a number; each one gets 1 s
            // to end before it counts as still running.
            if (thread.getName().startsWith("Timer-")) {
                thread.join(1000);
                assertFalse(thread.getName() + " still runs", thread.isAlive());
            }
        }
    }

    @Test
    public void framesPlayThenGrantedPermissionsOpenMainActivity() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        ImageView frame = activity.findViewById(R.id.startAnimation);
        Set<Drawable> shown = new HashSet<>();
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];

        // getNextStartedActivity consumes the intent, so the first intent seen is kept in next[0]
        // to end the wait; the distinct drawables seen in the meantime count the frames.
        waitFor(() -> next[0] != null, () -> {
            if (frame.getDrawable() != null) {
                shown.add(frame.getDrawable());
            }
            next[0] = shadow.getNextStartedActivity();
        });

        // More than 60 different drawables must have been shown before MainActivity starts.
        assertTrue("frames shown: " + shown.size(), shown.size() > 60);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTimersEnded();
    }

    @Test
    public void destroyedSplashStopsItsFrames() throws Exception {
        // The splash is torn down right after setup, before its frames finish, and its timers
        // still have to stop.
        Robolectric.buildActivity(StartActivity.class).setup().pause().stop().destroy();
        assertTimersEnded();
    }

    @Test
    public void onlyMissingPermissionIsRequestedAndItsAnswerDecides() throws Exception {
        // Only audio is held, so the storage permission is the only one asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        ShadowActivity shadow = shadowOf(activity);

        // Polls until a request has been recorded; no work is needed on each turn.
        waitFor(() -> shadow.getLastRequestedPermission() != null, () -> { });
        assertTimersEnded(); // the request, dialog included, is made on endTimer's thread
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);

        int requestCode = shadow.getLastRequestedPermission().requestCode;
        shadow.getNextStartedActivity(); // the system's permission dialog
        // A denial shows the failure toast and starts nothing.
        activity.onRequestPermissionsResult(requestCode, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("get permissions failed,exiting...", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        // A grant for the same request code starts MainActivity.
        activity.onRequestPermissionsResult(requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
