package unnamed

internal interface ChildJob : TreeJob {
    /**
     * Invoked when this child needs to be cancelled with the given [cause].
     */
    fun childCancelled(cause: Throwable): Boolean

    /**
     * The parent of this child.
     */
    val parent: ParentJob?
}
