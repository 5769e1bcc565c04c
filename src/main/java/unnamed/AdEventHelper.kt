package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/** Registry of the screens that receive ad events. */
object AdEventHelper {
    private val listeners = CopyOnWriteArrayList<AdListener>()

    fun attach(listener: AdListener) {
        listeners.addIfAbsent(listener)
    }

    fun detach(listener: AdListener) {
        listeners.remove(listener)
    }

    internal fun listeners(): List<AdListener> = listeners
}
