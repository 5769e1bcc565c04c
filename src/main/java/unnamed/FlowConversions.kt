package unnamed

import kotlinx.coroutines.flow.Flow

/**
 * Wraps block in SafeFlow; the second argument is always null here.
 */
public fun <T> asFlow(block: FlowBlock<T>): Flow<T> = SafeFlow(block, null)

public fun <T> StateSource<T>.asStateFlow(): StateFlow<T> = StateFlowImpl(this, null)
