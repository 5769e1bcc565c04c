package unnamed

import java.io.Closeable
import kotlin.coroutines.AbstractCoroutineContextKey

/**
 * Subclasses supply close(); the companion Key lets lookups go through the base key.
 */
public abstract class CloseableContextElement : BaseContextElement(), Closeable {
    // Looks the element up through the base key and keeps it only when it is a CloseableContextElement.
    @OptIn(ExperimentalStdlibApi::class)
    public companion object Key : AbstractCoroutineContextKey<BaseContextElement, CloseableContextElement>(
        BaseContextElement.Key,
        { it as? CloseableContextElement })
}
