/*
 * Declares a marker interface extending BaseMarker with no members of its own.
 */
package unnamed

public interface SuspendableMarker : BaseMarker
