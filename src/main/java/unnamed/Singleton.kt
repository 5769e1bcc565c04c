/*
 * Declares an empty Kotlin object that has exactly one instance.
 */
package unnamed

object Singleton
