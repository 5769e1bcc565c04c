/*
 * Runs submitted tasks on one shared cached thread pool held by a lazily created singleton, so all
 * callers of getInstance get the same pool.
 */
package unnamed

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** App-wide background executor. */
class AsyncRunner private constructor() {

    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun execute(task: Runnable) {
        executor.execute(task)
    }

    companion object {
        @Volatile
        private var instance: AsyncRunner? = null

        @JvmStatic
        fun getInstance(context: Context): AsyncRunner {
            // The volatile read skips the lock once the instance exists, and the second check
            // inside the lock stops two racing threads from each building a pool.
            return instance ?: synchronized(this) {
                instance ?: AsyncRunner().also { instance = it }
            }
        }
    }
}
