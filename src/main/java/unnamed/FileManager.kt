/*
 * Process-wide map from file id to its most recent status. Each updateStatus overwrites any
 * earlier entry, and synchronization keeps concurrent callers from corrupting the HashMap.
 */
package unnamed

import android.content.Context

/** Keeps the last status reported for each file id. */
class FileManager private constructor() {

    enum class FileStatus { PENDING, DONE, FAILED }

    private val statuses = HashMap<Int, FileStatus>()

    @Synchronized
    fun updateStatus(context: Context, id: Int, status: FileStatus) {
        statuses[id] = status
    }

    companion object {
        private val instance = FileManager()

        fun getInstance(): FileManager = instance
    }
}
