package unnamed

/**
 * value can be read at any time without collecting the flow.
 */
public interface StateFlow<out T> : CC0Coo<T> {
    /**
     * The current value of this state flow.
     */
    public val value: T
}
