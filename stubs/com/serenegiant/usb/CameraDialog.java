/*
 * Replacement for the USB camera library's CameraDialog, which no registry here serves: only the
 * parent interface that the device dialog asks of its activity.
 */
package com.serenegiant.usb;

public class CameraDialog {

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }
}
