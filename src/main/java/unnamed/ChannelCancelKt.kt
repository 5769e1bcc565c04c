package unnamed

import java.util.concurrent.CancellationException

/**
 * Cancels the channel; a cause that is not a [CancellationException] is wrapped into one.
 */
public fun ReceiveChannel<*>.cancelConsumed(cause: Throwable?): Unit =
    cancel(cause?.let { it as? CancellationException ?: ExceptionFactory.cancellationException("Channel was consumed, consumer had failed", it) })
