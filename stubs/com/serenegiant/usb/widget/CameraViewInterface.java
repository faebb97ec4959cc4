/*
 * Replacement for the USB camera library's CameraViewInterface, which no registry here serves:
 * a view that shows the camera's preview and reports its surface to a callback.
 */
package com.serenegiant.usb.widget;

import android.view.Surface;

public interface CameraViewInterface {

    /**
     * Only setCallback is declared; the library's interface has more.
     */
    void setCallback(Callback callback);

    interface Callback {
        void onSurfaceCreated(CameraViewInterface view, Surface surface);

        void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);

        void onSurfaceDestroy(CameraViewInterface view, Surface surface);
    }
}
