package unnamed

import android.content.Context
import java.io.File

/**
 * File cache of strings with a lifetime: each key is one file under the app's cache dir holding
 * its expiry time (ms) on the first line and the value after it.
 */
class DiskCache private constructor(private val dir: File) {

    /** The stored value, or null when it is missing or has expired (an expired file is removed). */
    @Synchronized
    fun getString(key: String): String? {
        val file = fileOf(key)
        if (!file.exists()) return null
        return try {
            val text = file.readText(Charsets.UTF_8)
            val split = text.indexOf('\n')
            val expiry = text.substring(0, split).toLong()
            if (System.currentTimeMillis() > expiry) {
                file.delete()
                null
            } else {
                text.substring(split + 1)
            }
        } catch (e: Exception) {
            file.delete()
            null
        }
    }

    /** Stores value under key for the given number of seconds. */
    @Synchronized
    fun put(key: String, value: String, seconds: Int) {
        val expiry = System.currentTimeMillis() + seconds * 1000L
        fileOf(key).writeText(expiry.toString() + "\n" + value, Charsets.UTF_8)
    }

    private fun fileOf(key: String): File {
        return File(dir, key.hashCode().toString())
    }

    companion object {
        private val caches = HashMap<String, DiskCache>()

        @JvmStatic
        @Synchronized
        fun get(context: Context): DiskCache {
            val dir = File(context.cacheDir, "DiskCache")
            dir.mkdirs()
            return caches.getOrPut(dir.absolutePath) { DiskCache(dir) }
        }
    }
}
