/*
 * Replacement for the USB camera library's UVCCameraTextureView, which no registry here serves:
 * a TextureView that hands its surface's creation, change and destruction to the callback.
 */
package com.serenegiant.usb.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView
        implements TextureView.SurfaceTextureListener, CameraViewInterface {

    private Callback mCallback;
    private Surface mSurface;

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    @Override
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // No render thread is started here; the library's view draws the preview through its own
        // renderer.
        mSurface = new Surface(texture);
        if (mCallback != null) {
            mCallback.onSurfaceCreated(this, mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        if (mCallback != null) {
            mCallback.onSurfaceChanged(this, mSurface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mCallback != null) {
            mCallback.onSurfaceDestroy(this, mSurface);
        }
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
