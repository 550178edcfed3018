/*
 * Copies each animation frame's float value into the target view's fraction and invalidates the
 * view so it redraws.
 */
package app.bridge

import android.animation.ValueAnimator

class AnimatedFloatUpdater(val target: AnimatedView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(anim: ValueAnimator) {
        target.fraction = anim.animatedValue as Float
        target.invalidate()
    }
}
