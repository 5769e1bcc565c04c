package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * Marks a context with no thread elements, so restore does nothing.
 */
@JvmField
internal val NO_THREAD_ELEMENTS = Symbol("NO_THREAD_ELEMENTS")

/**
 * Counts the thread context elements; with exactly one element the element itself is the result.
 */
@JvmField
internal val countAll: (Any?, CoroutineContext.Element) -> Any? = { countOrElement, element ->
    when (element) {
        is ThreadContextElement<*> -> {
            // The fold gives 0 for none, the element itself for one, else a count. A second
            // element sees the first element, takes 1 and gives 2.
            val n = countOrElement as? Int ?: 1
            if (n == 0) element else n + 1
        }
        else -> countOrElement
    }
}

/**
 * Finds the first thread context element.
 */
@JvmField
internal val findOne: (ThreadContextElement<*>?, CoroutineContext.Element) -> ThreadContextElement<*>? = { found, element ->
    found ?: (element as? ThreadContextElement<*>)
}

/**
 * Updates the thread context elements of [context] and returns the state to pass to [restoreThreadContext].
 */
internal fun updateThreadContext(context: CoroutineContext, oldState: Any?): Any? {
    @Suppress("NAME_SHADOWING")
    var oldState = oldState
    if (oldState == null) oldState = threadContextElements(context)
    // Zero elements: nothing to update.
    if (oldState === 0) return NO_THREAD_ELEMENTS
    // An Int means two or more elements, and their old states are kept in a ThreadState. Otherwise
    // the single element updates itself.
    return when (oldState) {
        is Int -> context.fold(ThreadState(context, oldState), updateAll)
        else -> (oldState as ThreadContextElement<*>).updateState(context)
    }
}

/**
 * Restores thread context element to the state in which it was before `updateThreadContext` call.
 * Takes [context] of coroutine and [oldState] state that was returned by [updateThreadContext].
 */
internal fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    if (oldState === NO_THREAD_ELEMENTS) return
    if (oldState is ThreadState) {
        oldState.restore(context)
    } else {
        // With one element, that element is found again and restores its own state.
        val element = context.fold(null, findOne)
        @Suppress("UNCHECKED_CAST")
        (element as ThreadContextElement<Any?>).restoreState(context, oldState)
    }
}

internal fun threadContextElements(context: CoroutineContext): Any = context.fold(0, countAll)!!

/**
 * Updates every thread context element and records its old state.
 */
@JvmField
internal val updateAll: (ThreadState, CoroutineContext.Element) -> ThreadState = { state, element ->
    if (element is ThreadContextElement<*>) {
        state.append(element, element.updateState(state.context))
    }
    state
}
