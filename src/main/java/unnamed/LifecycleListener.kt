package unnamed

/** A screen told about app-wide lifecycle requests (registered with AdLifecycleHelper). */
interface LifecycleListener {
    enum class State { FINISH }

    fun onStateChanged(state: State)
}
