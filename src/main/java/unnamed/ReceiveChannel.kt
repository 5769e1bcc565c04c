package unnamed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ChannelResult

/**
 * A receive-only channel.
 */
public interface ReceiveChannel<out E> {
    /**
     * Receives the next element, suspending until one is available, and wraps the outcome in a [ChannelResult].
     */
    public suspend fun receive(): ChannelResult<E>

    /**
     * Returns an iterator over the elements of this channel.
     */
    public operator fun iterator(): SuspendIterator<E>

    /**
     * cause may be null; the signature allows cancelling without a specific exception.
     */
    public fun cancel(cause: CancellationException?)
}
