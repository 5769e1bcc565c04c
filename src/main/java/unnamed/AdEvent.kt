package unnamed

/** Ad events the loaders report and screens receive (AdListener.onAdEvent). */
object AdEvent {
    enum class Type { LOADED, FAILED, SHOWED, CLICK, CLOSE, NONE }
}
