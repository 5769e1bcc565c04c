/*
 * Compares two strings by equals, optionally ignoring case; a null b gives false.
 */
package unnamed

object StringUtils {
    fun isEqual(a: String, b: String?, ignoreCase: Boolean): Boolean {
        return a.equals(b, ignoreCase)
    }
}
