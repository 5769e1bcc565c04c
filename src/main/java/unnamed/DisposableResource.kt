/*
 * Contract for objects whose held resources are released through dispose.
 */
package unnamed

interface DisposableResource {
    fun dispose()
}
