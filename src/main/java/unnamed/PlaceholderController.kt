/*
 * Swaps a view out of its parent for a frame holding an inflated placeholder layout, and later
 * swaps it back. show() puts the frame into the view's slot and starts the shimmer only when it is
 * on. hide() stops the animation and puts the view back at the frame's index with the frame's
 * layout params. ShimmerFrame redraws on each animator tick, painting a moving gradient band over
 * its children.
 */
package unnamed

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/** A placeholder on screen in place of a view; hide() puts the view back. */
class PlaceholderController internal constructor(
    private val view: View,
    private val layoutId: Int,
    private val durationMillis: Int,
    private val shimmer: Boolean,
    private val angle: Int,
) {
    private var placeholder: ShimmerFrame? = null

    internal fun show() {
        // A view without a parent is left alone; placeholder stays null, so a later hide() does
        // nothing.
        val parent = view.parent as? ViewGroup ?: return
        val frame = ShimmerFrame(view.context, durationMillis, angle)
        LayoutInflater.from(view.context).inflate(layoutId, frame, true)
        // The index is read before removal so the frame takes the view's exact place among its
        // siblings.
        val index = parent.indexOfChild(view)
        parent.removeView(view)
        parent.addView(frame, index, view.layoutParams)
        placeholder = frame
        if (shimmer) frame.start()
    }

    fun hide() {
        val frame = placeholder ?: return
        // Cleared first, so a second hide() returns at once.
        placeholder = null
        frame.stop()
        val parent = frame.parent as? ViewGroup ?: return
        val index = parent.indexOfChild(frame)
        parent.removeView(frame)
        parent.addView(view, index, frame.layoutParams)
    }

    /** Draws a light band, tilted by [angle], sweeping across its content once per [durationMillis]. */
    private class ShimmerFrame(context: Context, durationMillis: Int, private val angle: Int) : FrameLayout(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val matrix = Matrix()
        private var progress = 0f
        private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMillis.toLong()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
        }

        init {
            setWillNotDraw(false)
        }

        fun start() = animator.start()

        fun stop() = animator.cancel()

        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            // No band while stopped or before layout, when a zero width would give a zero-wide
            // band.
            if (!animator.isRunning || width == 0) return
            val band = width / 3f
            paint.shader = LinearGradient(0f, 0f, band, 0f,
                intArrayOf(Color.TRANSPARENT, 0x66FFFFFF, Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
            matrix.setRotate(angle.toFloat(), band / 2, 0f)
            // Slides the band from just left of the view to just past its right edge: with width
            // 300 and band 100, progress 0 puts it at -100 and progress 1 at 300.
            matrix.postTranslate(-band + (width + band) * progress, 0f)
            paint.shader.setLocalMatrix(matrix)
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }
    }
}
