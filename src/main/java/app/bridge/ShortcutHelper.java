/*
 * Static helpers for the platform shortcut API: one creates a ShortcutInfo builder for an id, one
 * publishes a list as the dynamic shortcuts, and one does nothing.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;

public abstract class ShortcutHelper {

    public static ShortcutInfo.Builder createShortcutBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

    public static void noOp() {}

    public static void publishShortcuts(ShortcutManager manager, ArrayList shortcuts) {
        // setDynamicShortcuts replaces the whole current set of dynamic shortcuts with the given
        // list.
        manager.setDynamicShortcuts(shortcuts);
    }
}
