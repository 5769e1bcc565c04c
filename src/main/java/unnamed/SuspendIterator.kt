package unnamed

/**
 * An iterator over values of type `E` that may suspend on [hasNext] call.
 */
public interface SuspendIterator<out E> {
    /**
     * Returns `true` if this iterator has more elements or `false` if the iterator has no more elements.
     */
    public suspend operator fun hasNext(): Boolean

    /**
     * Returns the next value in the iterator.
     */
    public operator fun next(): E
}
