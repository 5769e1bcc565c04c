/*
 * Keeps one lazily created Volley queue shared by callers. It is built from the application
 * context, so no screen is held. release() stops the queue and drops the instance, so the next
 * getInstance() builds a new queue.
 */
package unnamed

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/** One app-wide Volley queue; release() stops it when the main screen goes away. */
class RequestQueueHolder private constructor(context: Context) {

    private val queue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun <T> add(request: Request<T>): Request<T> {
        return queue.add(request)
    }

    fun getQueue(): RequestQueue {
        return queue
    }

    companion object {
        @Volatile
        private var instance: RequestQueueHolder? = null

        @JvmStatic
        fun getInstance(context: Context): RequestQueueHolder {
            // Double-checked locking on the volatile field, so threads that race still create only
            // one queue.
            return instance ?: synchronized(this) {
                instance ?: RequestQueueHolder(context).also { instance = it }
            }
        }

        @JvmStatic
        fun release() {
            synchronized(this) {
                instance?.queue?.stop()
                instance = null
            }
        }
    }
}
