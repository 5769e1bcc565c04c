package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * Contravariant in T, so a supertype continuation can take a narrower result.
 */
public interface Continuation<in T> {
    /**
     * The context of the coroutine that corresponds to this continuation.
     */
    public val context: CoroutineContext

    /**
     * Resumes the corresponding coroutine with [result].
     */
    public fun resumeWith(result: Result<T>)
}
