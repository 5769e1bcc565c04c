package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job as CoroutineJob

/** The body of a flow: it emits to the collector it runs on. */
public typealias FlowBlock<T> = suspend FlowCollector<T>.() -> Unit

/**
 * Passes values on to [collector] only from the coroutine collecting in [collectContext], and
 * not after [releaseIntercepted].
 */
internal class SafeCollector<T>(
    private val collector: FlowCollector<T>,
    private val collectContext: CoroutineContext
) : FlowCollector<T> {
    private var released = false

    override suspend fun emit(value: T) {
        check(!released) { "Flow collector was already released" }
        check(coroutineContext[CoroutineJob] === collectContext[CoroutineJob]) {
            "Flow invariant is violated: emission from another coroutine is not allowed"
        }
        collector.emit(value)
    }

    /** Ends this collector's use; it takes no more values. */
    fun releaseIntercepted() {
        released = true
    }
}

/**
 * A cold flow: each collection runs [block] on a collector that checks where values come from.
 * [job] is the job the flow belongs to, if any.
 */
public class SafeFlow<T>(private val block: FlowBlock<T>, @JvmField val job: CoroutineJob?) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            safeCollector.block()
        } finally {
            safeCollector.releaseIntercepted()
        }
    }
}

/**
 * A read-only view of [source]; [job] is the job that keeps the source up to date, if any.
 */
public class StateFlowImpl<T>(private val source: MutableStateFlow<T>, @JvmField val job: CoroutineJob?) : StateFlow<T> {
    override val value: T
        get() = source.value

    override suspend fun collect(collector: FlowCollector<T>) {
        source.collect(collector)
    }
}
