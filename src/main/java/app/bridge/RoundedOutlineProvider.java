package app.bridge;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.garvora.shell.MainActivity;

/**
 * Clips a view to a rounded rectangle over its full current size. The radius comes from the
 * splash "iconRadius" config value, the one that turns the clipping on.
 */
public final class RoundedOutlineProvider extends ViewOutlineProvider {
    public final MainActivity activity;

    public RoundedOutlineProvider(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        int width = view.getWidth();
        int height = view.getHeight();
        // Defaults to 24 when the key is absent, goes through activity.dp, and is re-read from
        // config on every outline request.
        float radius = this.activity.dp(this.activity.getConfig().splash().optInt("iconRadius", 24));
        outline.setRoundRect(0, 0, width, height, radius);
    }
}
