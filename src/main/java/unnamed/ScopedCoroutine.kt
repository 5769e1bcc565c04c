package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/** Final state of a coroutine that failed with [cause]. */
internal class FailedState(@JvmField val cause: Throwable) {
    override fun toString(): String = "FailedState[$cause]"
}

/** Returned by [ScopedCoroutine.completeOnce] while the body is done but children still run. */
@JvmField
internal val WAITING_FOR_CHILDREN = Symbol("WAITING_FOR_CHILDREN")

private val ACTIVE = Symbol("ACTIVE")

/** Stack recovery is on where assertions are (debug runs). */
internal val stackRecoveryEnabled: Boolean = ScopedCoroutine::class.java.desiredAssertionStatus()

/**
 * The coroutine that runs a scope's block for [callerContinuation]: it completes once, and when
 * the block resumes it later, the final state goes on to the caller.
 */
public open class ScopedCoroutine<T>(@JvmField val callerContinuation: Continuation<T>) : Continuation<T> {
    private val state = AtomicReference<Any?>(ACTIVE)

    override val context: CoroutineContext
        get() = callerContinuation.context

    /**
     * Makes [proposedUpdate] (a value or a [FailedState]) the final state and returns it; a
     * second completion is an error.
     */
    public open fun completeOnce(proposedUpdate: Any?): Any? {
        check(state.compareAndSet(ACTIVE, proposedUpdate)) { "Coroutine $this is already complete" }
        return proposedUpdate
    }

    override fun resumeWith(result: Result<T>) {
        val finalState = completeOnce(result.fold({ it }, { FailedState(it) }))
        if (finalState === WAITING_FOR_CHILDREN) return
        @Suppress("UNCHECKED_CAST")
        callerContinuation.resumeWith(
            if (finalState is FailedState) Result.failure(finalState.cause) else Result.success(unwrapState(finalState) as T)
        )
    }
}

/** The value a final state stands for: any state but a [FailedState] is the value itself. */
internal fun unwrapState(state: Any?): Any? = state

/** The completion the block is started with; no wrapper is installed, so it is [completion]. */
internal fun <T> wrapCompletion(completion: Continuation<T>): Continuation<T> = completion

/**
 * Gives a copy of [exception] whose stack trace is the chain of suspended frames from [frame]
 * up, with the original as its cause; the exception itself when it cannot be copied.
 */
internal fun recoverFromFrame(exception: Throwable, frame: CoroutineStackFrame): Throwable {
    val trace = generateSequence(frame) { it.callerFrame }.mapNotNull { it.getStackTraceElement() }.toList()
    if (trace.isEmpty()) return exception
    val copy = try {
        exception.javaClass.getConstructor(String::class.java, Throwable::class.java).newInstance(exception.message, exception)
    } catch (e: Exception) {
        return exception
    }
    copy.stackTrace = trace.toTypedArray()
    return copy
}
