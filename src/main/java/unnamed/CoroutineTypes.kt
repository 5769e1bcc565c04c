package unnamed

import java.util.concurrent.CancellationException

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

public object ExceptionFactory {
    /** A [CancellationException] with [message] caused by [cause]. */
    @JvmStatic
    public fun cancellationException(message: String, cause: Throwable): CancellationException =
        CancellationException(message).apply { initCause(cause) }
}
