/*
 * Lazily applies a transform to each source element; every iterator call starts a new pass over
 * the source, mapping one element per next call.
 */
package unnamed

class MappedSequence<T, R>(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R
) : Sequence<R> {

    override fun iterator(): Iterator<R> {
        return object : Iterator<R> {
            private val sourceIterator = sequence.iterator()

            override fun hasNext() = sourceIterator.hasNext()

            override fun next(): R {
                val sourceValue = sourceIterator.next()
                return transformer(sourceValue)
            }
        }
    }
}
