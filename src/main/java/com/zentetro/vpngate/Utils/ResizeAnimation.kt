/*
 * Makes a view pulse by animating its layout width and height between their current size and 28
 * pixels more. Each time a run ends it reverses direction and restarts itself, with no end.
 * Construction reads the view's layout params, so they must already exist and hold concrete sizes.
 * Each frame writes the interpolated sizes back and requests a layout.
 */
package com.zentetro.vpngate.Utils

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

class ResizeAnimation(private val mView: View) : Animation() {
    private var mToHeight: Float = 0f
    private var mFromHeight: Float = 0f

    private var mToWidth: Float = 0f
    private var mFromWidth: Float = 0f

    /**
     * This tells onAnimationEnd which leg just finished: true means a grow leg, so the next leg
     * shrinks.
     */
    public var increase = true
    /**
     * init reads this with its starting value of 28, so a later change only affects legs that are
     * set up afterwards.
     */
    public var SIZE_CHANGE = 28f

    fun setParams(mFromWidth: Float, mFromHeight: Float, mToWidth: Float, mToHeight: Float) {
        this.mFromWidth = mFromWidth
        this.mFromHeight = mFromHeight
        this.mToWidth = mToWidth
        this.mToHeight = mToHeight
    }

    init {
        // Time to complete the animation
        duration = 2000

        var params = mView.layoutParams

        // MATCH_PARENT or WRAP_CONTENT would be animated as plain numbers; for example, -2 would
        // grow to 26.
        val actualWidth = params.width
        val actualHeight = params.height

        setParams(actualWidth.toFloat(), actualHeight.toFloat(), actualWidth + SIZE_CHANGE, actualHeight + SIZE_CHANGE)

        this.setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {

                var actualWidth: Int
                var actualHeight: Int

                if (increase) {
                    params = mView.layoutParams

                    actualWidth = params.width
                    actualHeight = params.height

                    // The shrink leg starts from the size the grow leg left, such as 128 back to
                    // 100, and restarts this same animation object.
                    setParams(actualWidth.toFloat(), actualHeight.toFloat(), actualWidth - SIZE_CHANGE, actualHeight - SIZE_CHANGE)

                    mView.startAnimation(this@ResizeAnimation)

                    increase = false
                } else {
                    params = mView.layoutParams

                    actualWidth = params.width
                    actualHeight = params.height

                    setParams(actualWidth.toFloat(), actualHeight.toFloat(), actualWidth + SIZE_CHANGE, actualHeight + SIZE_CHANGE)

                    mView.startAnimation(this@ResizeAnimation)

                    increase = true
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        })
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // This is a linear blend: at interpolatedTime 0.5 from 100 to 128 it gives 114, and toInt
        // truncates toward zero.
        val height = (mToHeight - mFromHeight) * interpolatedTime + mFromHeight
        val width = (mToWidth - mFromWidth) * interpolatedTime + mFromWidth
        val params = mView.layoutParams
        params.height = height.toInt()
        params.width = width.toInt()
        mView.requestLayout()
    }


}
