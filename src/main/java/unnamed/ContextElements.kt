package unnamed

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.getPolymorphicElement
import kotlin.coroutines.minusPolymorphicKey

/**
 * A named marker value; two symbols are only equal when they are the same object.
 */
internal class Symbol(@JvmField val symbol: String) {
    override fun toString(): String = "<$symbol>"
}

/**
 * A context element that sets up thread state while its coroutine runs on a thread:
 * [updateState] installs the element's state and returns the thread's old one, which
 * [restoreState] puts back.
 */
public interface ThreadContextElement<S> : CoroutineContext.Element {
    public fun updateState(context: CoroutineContext): S

    public fun restoreState(context: CoroutineContext, oldState: S)
}

/**
 * The old states of two or more thread context elements, in update order; [restore] puts them
 * back in reverse order.
 */
internal class ThreadState(@JvmField val context: CoroutineContext, n: Int) {
    private val values = arrayOfNulls<Any>(n)
    private val elements = arrayOfNulls<ThreadContextElement<Any?>>(n)
    private var size = 0

    fun append(element: ThreadContextElement<*>, value: Any?) {
        values[size] = value
        @Suppress("UNCHECKED_CAST")
        elements[size++] = element as ThreadContextElement<Any?>
    }

    fun restore(context: CoroutineContext) {
        for (i in size - 1 downTo 0) {
            elements[i]!!.restoreState(context, values[i])
        }
    }
}

/**
 * Base of context elements stored under the one [Key]; lookups with a sub-key made by
 * [kotlin.coroutines.AbstractCoroutineContextKey] find the element when it is of the sub-key's type.
 */
@OptIn(ExperimentalStdlibApi::class)
public abstract class BaseContextElement : AbstractCoroutineContextElement(Key) {
    public companion object Key : CoroutineContext.Key<BaseContextElement>

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = getPolymorphicElement(key)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = minusPolymorphicKey(key)
}
