package unnamed

import android.view.View

/**
 * Builds a loading placeholder for a view: the placeholder layout takes the view's place, with a
 * light band sweeping over it when shimmer is on.
 */
class PlaceholderBuilder private constructor(private val view: View) {
    private var layoutId = 0
    private var durationMillis = 1000
    private var shimmerOn = true
    private var angleDegrees = 20

    companion object {
        @JvmStatic
        fun bind(view: View): PlaceholderBuilder = PlaceholderBuilder(view)
    }

    fun load(layoutId: Int): PlaceholderBuilder = apply { this.layoutId = layoutId }

    /** Time of one shimmer sweep, in ms. */
    fun duration(duration: Int): PlaceholderBuilder = apply { durationMillis = duration }

    fun shimmer(shimmer: Boolean): PlaceholderBuilder = apply { shimmerOn = shimmer }

    /** Tilt of the shimmer band, in degrees. */
    fun angle(angle: Int): PlaceholderBuilder = apply { angleDegrees = angle }

    fun show(): PlaceholderController {
        val controller = PlaceholderController(view, layoutId, durationMillis, shimmerOn, angleDegrees)
        controller.show()
        return controller
    }
}
