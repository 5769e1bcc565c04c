package unnamed

import kotlinx.coroutines.flow.Flow

/**
 * value can be read at any time without collecting the flow.
 */
public interface StateFlow<out T> : Flow<T> {
    /**
     * The current value of this state flow.
     */
    public val value: T
}
