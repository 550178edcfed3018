/*
 * Opens the camera once the preview TextureView's surface is ready. It sizes the buffer to the
 * owner's preview size, applies the view transform and stores a Surface on the owner. It then
 * calls openCamera with a CameraStateCallback on the owner's background handler. A listener whose
 * cameraIndex no longer equals owner.sessionId belongs to an older session and does nothing. A
 * missing camera id or handler also stops it silently, and any exception from openCamera reaches
 * callback as false with the exception's simple class name.
 */
package app.bridge;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

public final class CameraSurfaceListener implements TextureView.SurfaceTextureListener {
    public final CameraController owner;
    public final int cameraIndex;
    public final OpenCallback callback;

    public CameraSurfaceListener(CameraController owner, int cameraIndex, OpenCallback callback) {
        this.owner = owner;
        this.cameraIndex = cameraIndex;
        this.callback = callback;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        if (cameraIndex != owner.sessionId) {
            return;
        }
        st.setDefaultBufferSize(owner.previewSize.getWidth(), owner.previewSize.getHeight());
        owner.configureTransform(w, h);
        String id = owner.cameraId;
        if (id == null) return;
        Handler handler = owner.backgroundHandler;
        if (handler == null) return;
        Surface surface = new Surface(st);
        owner.previewSurface = surface;
        try {
            owner.cameraManager.openCamera(id, new CameraStateCallback(owner, surface,
                    handler, callback, cameraIndex), handler);
        } catch (Exception e) {
            callback.report(Boolean.FALSE, e.getClass().getSimpleName());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // Returning true lets the TextureView release the SurfaceTexture itself once it is
        // destroyed.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        owner.configureTransform(w, h);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }
}
