/*
 * Recomputes the camera preview transform from the TextureView's current width and height after
 * each layout change, but only once its surface is available; changes before that are ignored.
 */
package app.bridge;

import android.view.TextureView;
import android.view.View;

public final class TextureLayoutListener implements View.OnLayoutChangeListener {
    public final TextureView textureView;
    public final CameraController camera;

    public TextureLayoutListener(TextureView textureView, CameraController cameraController) {
        this.textureView = textureView;
        this.camera = cameraController;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (this.textureView.isAvailable()) {
            this.camera.configureTransform(this.textureView.getWidth(), this.textureView.getHeight());
        }
    }
}
