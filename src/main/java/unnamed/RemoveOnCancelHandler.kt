/*
 * A cancel handler that removes the given job, ignoring the cause.
 */
package unnamed

class RemoveOnCancelHandler(
        @JvmField val job: Job
) : CancelHandler() {
    override fun invoke(cause: Throwable?) {
        job.remove()
    }
    override fun toString() = "RemoveOnCancel[$job]"
}
