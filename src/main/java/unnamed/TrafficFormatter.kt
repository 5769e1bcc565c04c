package unnamed

import java.util.Locale

/** Byte counts as text for the speed and traffic labels. */
object TrafficFormatter {

    /** "--" when nothing moved, else e.g. "1.5 KB". */
    @JvmStatic
    fun formatSpeed(bytes: Long): String {
        if (bytes <= 0) return "--"
        return format(bytes)
    }

    /** Total bytes, e.g. "0 B", "12.3 MB". */
    @JvmStatic
    fun formatTraffic(bytes: Long): String {
        return format(if (bytes < 0) 0 else bytes)
    }

    private fun format(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}
