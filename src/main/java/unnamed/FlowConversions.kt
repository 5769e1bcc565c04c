/*
 * Wraps a flow block and a mutable state flow into this package's flow types.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

public fun <T> asFlow(block: FlowBlock<T>): Flow<T> = SafeFlow(block, null)

public fun <T> MutableStateFlow<T>.asStateFlow(): StateFlow<T> = StateFlowImpl(this, null)
