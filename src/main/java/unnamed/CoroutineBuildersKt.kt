package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * Runs this block on the calling thread inside the completion's context and
 * resumes [completion] with its result unless the block suspended.
 */
@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend R.() -> T).startCoroutine(
    receiver: R,
    completion: Continuation<T>
) {
    val actualCompletion = wrapCompletion(completion)
    val result = try {
        val context = completion.context
        // The completion's context is active only for the synchronous part of the block and is
        // restored even if the block throws.
        val oldState = updateThreadContext(context, null)
        try {
            (this as (R, Continuation<T>) -> Any?).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldState)
        }
    } catch (e: Throwable) {
        // A throw before the first suspension is delivered through the completion instead of to
        // the caller.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // COROUTINE_SUSPENDED means the block will resume the completion itself later.
    if (result !== COROUTINE_SUSPENDED) {
        actualCompletion.resumeWith(Result.success(result as T))
    }
}

/**
 * Runs [block] inside this scope without dispatching and returns its final state,
 * or [COROUTINE_SUSPENDED] while it is still pending.
 */
@Suppress("UNCHECKED_CAST")
fun <T, R> ScopedCoroutine<T>.callUndispatched(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        (block as (R, Continuation<T>) -> Any?).invoke(receiver, this)
    } catch (e: Throwable) {
        FailedState(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = completeOnce(result)
    // The body has finished but children are still running, so this is reported as suspended.
    if (state === WAITING_FOR_CHILDREN) return COROUTINE_SUSPENDED
    if (state is FailedState) {
        val cause = state.cause
        val caller = callerContinuation
        // A failure is rethrown synchronously to the caller, with stack recovery applied when it
        // is enabled.
        throw if (stackRecoveryEnabled && caller is CoroutineStackFrame) recoverFromFrame(cause, caller) else cause
    }
    return unwrapState(state)
}
