package unnamed

import android.os.Handler
import android.os.Looper

/** Runs a block on the main thread, posted after the current message. */
object UiThread {
    fun run(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
