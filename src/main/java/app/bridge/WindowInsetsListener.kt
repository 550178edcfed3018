/*
 * Turns window insets into the heights of the top and bottom spacer views and the side padding of
 * the root. From API 30 it reads system bars, display cutout and keyboard separately; before that
 * it uses the older system window insets with no keyboard value. Fullscreen mode zeroes the bar
 * insets but keeps the keyboard height.
 */
package app.bridge

import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.widget.LinearLayout
import com.garvora.shell.MainActivity
import kotlin.math.max

/**
 * Applies system bar, cutout and keyboard insets to the top and bottom bar
 * spacers and the root view, and sets the root background color.
 */
class WindowInsetsListener(private val activity: MainActivity) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        var topInset: Int
        var bottomInset: Int
        var leftInset: Int
        var rightInset: Int
        var imeBottom: Int

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bars = insets.getInsets(android.view.WindowInsets.Type.systemBars() or android.view.WindowInsets.Type.displayCutout())
            topInset = bars.top
            bottomInset = bars.bottom
            leftInset = bars.left
            rightInset = bars.right
            imeBottom = insets.getInsets(android.view.WindowInsets.Type.ime()).bottom
        } else {
            topInset = insets.systemWindowInsetTop
            bottomInset = insets.systemWindowInsetBottom
            leftInset = insets.systemWindowInsetLeft
            rightInset = insets.systemWindowInsetRight
            imeBottom = 0
        }

        if (activity.fullscreen) {
            topInset = 0
            bottomInset = 0
            leftInset = 0
            rightInset = 0
        }

        (activity.topBar.layoutParams as LinearLayout.LayoutParams).height = topInset
        // Assigning the layout params back makes the view request a new layout with the changed
        // height.
        activity.topBar.layoutParams = activity.topBar.layoutParams

        (activity.bottomBar.layoutParams as LinearLayout.LayoutParams).height = max(bottomInset, imeBottom)
        activity.bottomBar.layoutParams = activity.bottomBar.layoutParams

        // Top and bottom are handled by the spacers, so only the sides are padded.
        activity.root.setPadding(leftInset, 0, rightInset, 0)

        activity.root.setBackgroundColor(activity.navBarColor)
        // The insets are returned unchanged and not marked as consumed.
        return insets
    }
}
