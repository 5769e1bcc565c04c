package unnamed

import android.os.Handler
import android.os.Looper

/** Runs code on the main thread (posted to the main looper). */
object MainThreadRunner {
    fun post(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
