package unnamed

import java.util.concurrent.CancellationException
import kotlin.reflect.KCallable
import kotlinx.coroutines.channels.ChannelResult

/** A job in the job tree. */
public interface TreeJob

/** A job that has child jobs. */
public interface ParentJob

/** A job registered in a list, taken out again by [remove]. */
public interface Job {
    public fun remove(): Boolean
}

/** Invoked with the cause when a job is cancelled (null when it completes normally). */
public abstract class CancelHandler : (Throwable?) -> Unit

/** Base of marker interfaces. */
public interface BaseMarker

/** The outcome of a channel receive: a value, or the channel being closed or failed. */
public typealias ReceiveResult<E> = ChannelResult<E>

/** A callable: function or property. */
public typealias CallableDescriptor<R> = KCallable<R>

/** A function that gives a result of type R. */
public typealias ResultFunction<R> = Function<R>

public object ExceptionFactory {
    /** A [CancellationException] with [message] caused by [cause]. */
    @JvmStatic
    public fun cancellationException(message: String, cause: Throwable): CancellationException =
        CancellationException(message).apply { initCause(cause) }
}
