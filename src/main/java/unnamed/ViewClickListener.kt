package unnamed

import android.os.SystemClock
import android.view.View

/** Click listener that drops a click arriving within 500 ms of the last one it passed on. */
abstract class ViewClickListener : View.OnClickListener {
    private var lastClickTime = 0L
    private var clicked = false

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (clicked && now - lastClickTime < 500L) return
        clicked = true
        lastClickTime = now
        onViewClick(v)
    }

    abstract fun onViewClick(view: View)
}
