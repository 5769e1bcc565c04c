/*
 * Holds each attached listener once and passes every notified state to all of them, on the
 * caller's thread.
 */
package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/** Registry of the screens told about app-wide lifecycle requests. */
object AdLifecycleHelper {
    private val listeners = CopyOnWriteArrayList<LifecycleListener>()

    fun attach(listener: LifecycleListener) {
        listeners.addIfAbsent(listener)
    }

    fun detach(listener: LifecycleListener) {
        listeners.remove(listener)
    }

    fun notify(state: LifecycleListener.State) {
        // Listeners attached or detached mid-call count from the next notify.
        listeners.forEach { it.onStateChanged(state) }
    }
}
