package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.coroutineContext

internal class SubscribedFlowCollector<T> : FlowCollector<T> {
    lateinit var upstream: FlowCollector<T>
    lateinit var action: suspend FlowCollector<in T>.() -> Unit

    override suspend fun emit(value: T) {
        upstream.emit(value)
    }

    /**
     * releaseIntercepted runs on both the success and the failure path, so the exception is
     * rethrown only after release.
     */
    suspend fun onSubscription() {
        val safeCollector = SafeCollector(upstream, coroutineContext)
        try {
            safeCollector.action()
        } catch (e: Throwable) {
            safeCollector.releaseIntercepted()
            throw e
        }
        safeCollector.releaseIntercepted()
        // handle the case when the upstream has its own onSubscription action
        when (val uStream = upstream) {
            is SubscribedFlowCollector<*> -> uStream.onSubscription()
            else -> {} // don't do anything, we've reached the upstream flow
        }
    }
}
