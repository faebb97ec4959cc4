/*
 * Replacement for the USB camera library's USBMonitor, which no registry here serves: the Android
 * USB side. While registered it reports attached and detached devices (on registering, also those
 * already attached) and the answer to a permission request; it opens a device once it may.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public final class USBMonitor {

    public static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    /**
     * Unlike the library's listener, which has onConnect with a control block plus onDisconnect
     * and onCancel, both connection and refusal arrive here as onConnect.
     */
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        /** connection is null where permission was refused or the device could not be opened. */
        void onConnect(UsbDevice device, UsbDeviceConnection connection);
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private PendingIntent mPermissionIntent;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    public synchronized void register() {
        if (mPermissionIntent != null) {
            return;
        }
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter);
        for (UsbDevice device : getDeviceList()) {
            mListener.onAttach(device);
        }
    }

    public synchronized void unregister() {
        if (mPermissionIntent != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mPermissionIntent = null;
        }
    }

    public List<UsbDevice> getDeviceList() {
        // Every attached device is listed, with no device filters, unlike the library's monitor.
        return new ArrayList<>(mUsbManager.getDeviceList().values());
    }

    public synchronized void requestPermission(UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            connect(device);
        } else if (mPermissionIntent != null) {
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    private void connect(UsbDevice device) {
        mListener.onConnect(device, mUsbManager.openDevice(device));
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    mListener.onConnect(device, null);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                mListener.onDettach(device);
            }
        }
    };
}
